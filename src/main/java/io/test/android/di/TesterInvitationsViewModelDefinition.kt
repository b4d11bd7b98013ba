package io.test.android.di

import io.test.android.data.repository.TesterInvitationsRepository
import io.test.android.invitations.viewmodel.TesterInvitationsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a testerInvitationsViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val testerInvitationsViewModel: TesterInvitationsViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val testerInvitationsViewModel: TesterInvitationsViewModel by inject()
 * ```
 */
internal object TesterInvitationsViewModelDefinition :
    (Scope, DefinitionParameters) -> TesterInvitationsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TesterInvitationsViewModel {
        // The TesterInvitationsRepository is resolved from the scope rather than built here, so
        // its declared lifetime carries over to each ViewModel created through this definition.
        val testerInvitationsRepository = scope.get<TesterInvitationsRepository>()
        return TesterInvitationsViewModel(repository = testerInvitationsRepository)
    }
}
