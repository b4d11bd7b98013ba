/*
 * Returns the ChatRoomViewModel bound to the captured ViewModelStoreOwner through Koin's
 * getViewModel, forwarding the qualifier and parameter supplier; the owner's ViewModelStore
 * decides whether an existing instance is reused or a new one is built.
 */
package io.test.android.invitations.fragment

import androidx.lifecycle.ViewModelStoreOwner
import io.test.android.invitations.viewmodel.ChatRoomViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class ChatRoomFragmentViewModelClosure(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> ChatRoomViewModel {
    override fun invoke(): ChatRoomViewModel {
        return owner.getViewModel(
            qualifier = qualifier,
            clazz = ChatRoomViewModel::class,
            parameters = parameters
        )
    }
}
