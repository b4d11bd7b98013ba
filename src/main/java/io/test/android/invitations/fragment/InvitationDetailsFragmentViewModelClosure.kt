/*
 * Obtains the InvitationDetailsViewModel held by the captured ViewModelStoreOwner through Koin's
 * getViewModel, forwarding the qualifier and parameter supplier; the owner's ViewModelStore keeps
 * the instance, so repeated calls on one owner share it.
 */
package io.test.android.invitations.fragment

import androidx.lifecycle.ViewModelStoreOwner
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentViewModelClosure(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> InvitationDetailsViewModel {
    override fun invoke(): InvitationDetailsViewModel {
        return owner.getViewModel(
            qualifier = qualifier,
            clazz = InvitationDetailsViewModel::class,
            parameters = parameters
        )
    }
}
