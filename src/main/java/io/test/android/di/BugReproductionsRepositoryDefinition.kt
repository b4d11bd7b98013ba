package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.BugReproductionsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new bugReproductionsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugReproductionsRepository: BugReproductionsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val bugReproductionsRepository: BugReproductionsRepository by inject()
 * ```
 */
internal object BugReproductionsRepositoryDefinition : (Scope, DefinitionParameters) -> BugReproductionsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugReproductionsRepository {
        // Builds a new repository per request. The UserPreferences instance is the shared
        // singleton.
        val userPreferences = scope.get<UserPreferences>()
        return BugReproductionsRepository(preferences = userPreferences)
    }
}
