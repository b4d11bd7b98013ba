package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.BugListRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new bugListRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugListRepository: BugListRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val bugListRepository: BugListRepository by inject()
 * ```
 */
internal object BugListRepositoryDefinition : (Scope, DefinitionParameters) -> BugListRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugListRepository {
        // Builds a new repository per request. The UserPreferences instance is the shared
        // singleton.
        val userPreferences = scope.get<UserPreferences>()
        return BugListRepository(preferences = userPreferences)
    }
}
