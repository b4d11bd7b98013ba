package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.LoginRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new loginRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val loginRepository: LoginRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val loginRepository: LoginRepository by inject()
 * ```
 */
internal object LoginRepositoryDefinition : (Scope, DefinitionParameters) -> LoginRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginRepository {
        // Resolution fails when no UserPreferences definition is reachable from this scope.
        // Otherwise a fresh LoginRepository is built around it per call.
        val userPreferences = scope.get<UserPreferences>()
        return LoginRepository(preferences = userPreferences)
    }
}
