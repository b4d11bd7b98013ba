package io.test.android.invitations.fragment

import androidx.lifecycle.LifecycleOwner
import io.test.android.invitations.viewmodel.ChatRoomViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ChatRoomFragmentSpecialInlinedViewModelClosure(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ChatRoomViewModel {
    override fun invoke(): ChatRoomViewModel {
        return owner.getViewModel(
            ChatRoomViewModel::class,
            qualifier,
            parameters
        )
    }
}
