package io.test.android.di

import io.test.android.data.repository.TestSessionsRepository
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a testSessionsViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val testSessionsViewModel: TestSessionsViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val testSessionsViewModel: TestSessionsViewModel by inject()
 * ```
 */
internal object TestSessionsViewModelDefinition :
    (Scope, DefinitionParameters) -> TestSessionsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TestSessionsViewModel {
        // The repository is obtained from the scope, so whether TestSessionsViewModels share one
        // TestSessionsRepository depends on how that type is defined.
        val testSessionsRepository = scope.get<TestSessionsRepository>()
        return TestSessionsViewModel(repository = testSessionsRepository)
    }
}
