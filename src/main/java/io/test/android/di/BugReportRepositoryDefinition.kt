package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.BugReportRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new bugReportRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugReportRepository: BugReportRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val bugReportRepository: BugReportRepository by inject()
 * ```
 */
internal object BugReportRepositoryDefinition : (Scope, DefinitionParameters) -> BugReportRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugReportRepository {
        // Builds a new repository per request. The UserPreferences instance is the shared
        // singleton.
        val userPreferences = scope.get<UserPreferences>()
        return BugReportRepository(preferences = userPreferences)
    }
}
