package io.test.android.di

import io.test.android.confirmations.BugFixConfirmationsViewModel
import io.test.android.data.repository.BugFixConfirmationsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a bugFixConfirmationsViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugFixConfirmationsViewModel: BugFixConfirmationsViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val bugFixConfirmationsViewModel: BugFixConfirmationsViewModel by inject()
 * ```
 */
internal object BugFixConfirmationsViewModelDefinition :
    (Scope, DefinitionParameters) -> BugFixConfirmationsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugFixConfirmationsViewModel {
        // BugFixConfirmationsRepository is a factory, so each view model gets its own repository
        // instance.
        val bugFixRepository = scope.get<BugFixConfirmationsRepository>()
        return BugFixConfirmationsViewModel(repository = bugFixRepository)
    }
}
