package io.test.android.invitations.fragment

import androidx.lifecycle.LifecycleOwner
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentSpecialInlinedViewModelClosure2(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> TestSessionsViewModel {
    override fun invoke(): TestSessionsViewModel {
        return owner.getViewModel(
            TestSessionsViewModel::class,
            qualifier,
            parameters
        )
    }
}
