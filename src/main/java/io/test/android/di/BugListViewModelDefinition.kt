package io.test.android.di

import io.test.android.data.repository.BugListRepository
import io.test.android.invitations.viewmodel.BugListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a bugListViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugListViewModel: BugListViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val bugListViewModel: BugListViewModel by inject()
 * ```
 */
internal object BugListViewModelDefinition :
    (Scope, DefinitionParameters) -> BugListViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugListViewModel {
        // BugListRepository is a factory, so each view model gets its own repository instance.
        val bugListRepository = scope.get<BugListRepository>()
        return BugListViewModel(repository = bugListRepository)
    }
}
