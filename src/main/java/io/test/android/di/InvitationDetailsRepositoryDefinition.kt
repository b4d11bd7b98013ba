package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.InvitationDetailsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new invitationDetailsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val invitationDetailsRepository: InvitationDetailsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val invitationDetailsRepository: InvitationDetailsRepository by inject()
 * ```
 */
internal object InvitationDetailsRepositoryDefinition : (Scope, DefinitionParameters) -> InvitationDetailsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InvitationDetailsRepository {
        // Every repository built here shares the same UserPreferences resolved from the scope. A
        // new InvitationDetailsRepository is created on each call rather than cached in this
        // object.
        val userPreferences = scope.get<UserPreferences>()
        return InvitationDetailsRepository(preferences = userPreferences)
    }
}
