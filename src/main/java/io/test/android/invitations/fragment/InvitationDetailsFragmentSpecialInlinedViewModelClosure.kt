package io.test.android.invitations.fragment

import androidx.lifecycle.LifecycleOwner
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentSpecialInlinedViewModelClosure(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> InvitationDetailsViewModel {
    override fun invoke(): InvitationDetailsViewModel {
        return owner.getViewModel(
            InvitationDetailsViewModel::class,
            qualifier,
            parameters
        )
    }
}
