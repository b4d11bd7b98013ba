/*
 * Builds a no-argument function that fetches BugListViewModel through Koin, scoped to the given
 * ViewModelStoreOwner.
 */
package io.test.android.invitations.fragment

import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.ViewModel
import io.test.android.invitations.viewmodel.BugListViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BugListFragmentViewModelClosure(private val owner: ViewModelStoreOwner,
                                      private val qualifier: Qualifier?,
                                      private val parameters: ParametersDefinition?) : () -> ViewModel {
    /**
     * The result is typed as plain ViewModel, so callers must cast it to BugListViewModel; the
     * owner's ViewModelStore keeps the instance, so repeated calls on the same owner get the same
     * one back.
     */
    override fun invoke(): ViewModel = owner.getViewModel(qualifier = qualifier, clazz = BugListViewModel::class, parameters = parameters)
}
