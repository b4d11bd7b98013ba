package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.TesterInvitationsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new testerInvitationsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val testerInvitationsRepository: TesterInvitationsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val testerInvitationsRepository: TesterInvitationsRepository by inject()
 * ```
 */
internal object TesterInvitationsRepositoryDefinition : (Scope, DefinitionParameters) -> TesterInvitationsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TesterInvitationsRepository {
        // UserPreferences is looked up in the calling scope, and every invocation constructs a
        // distinct TesterInvitationsRepository, so state in one repository is not seen by another.
        val userPreferences = scope.get<UserPreferences>()
        return TesterInvitationsRepository(preferences = userPreferences)
    }
}
