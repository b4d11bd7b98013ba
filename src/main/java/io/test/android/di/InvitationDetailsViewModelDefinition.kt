package io.test.android.di

import io.test.android.data.repository.InvitationDetailsRepository
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates an invitationDetailsViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val invitationDetailsViewModel: InvitationDetailsViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val invitationDetailsViewModel: InvitationDetailsViewModel by inject()
 * ```
 */
internal object InvitationDetailsViewModelDefinition :
    (Scope, DefinitionParameters) -> InvitationDetailsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InvitationDetailsViewModel {
        // The repository dependency comes from Koin rather than a constructor call, so replacing
        // the InvitationDetailsRepository definition changes what every ViewModel created here
        // receives.
        val invitationDetailsRepository = scope.get<InvitationDetailsRepository>()
        return InvitationDetailsViewModel(repository = invitationDetailsRepository)
    }
}
