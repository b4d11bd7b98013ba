package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.TestSessionsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new testSessionsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val testSessionsRepository: TestSessionsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val testSessionsRepository: TestSessionsRepository by inject()
 * ```
 */
internal object TestSessionsRepositoryDefinition : (Scope, DefinitionParameters) -> TestSessionsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TestSessionsRepository {
        // Resolution throws if UserPreferences cannot be found in this scope. Otherwise each call
        // yields a separate TestSessionsRepository built around the shared preferences.
        val userPreferences = scope.get<UserPreferences>()
        return TestSessionsRepository(preferences = userPreferences)
    }
}
