package io.test.android.di

import io.test.android.data.repository.BugReproductionsRepository
import io.test.android.reproductions.BugReproductionsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a bugReproductionsViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugReproductionsViewModel: BugReproductionsViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val bugReproductionsViewModel: BugReproductionsViewModel by inject()
 * ```
 */
internal object BugReproductionsViewModelDefinition :
    (Scope, DefinitionParameters) -> BugReproductionsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugReproductionsViewModel {
        // BugReproductionsRepository is a factory, so each view model gets its own repository
        // instance.
        val bugReproductionsRepository = scope.get<BugReproductionsRepository>()
        return BugReproductionsViewModel(bugReproductionsRepository = bugReproductionsRepository)
    }
}
