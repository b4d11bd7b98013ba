package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.BugFixConfirmationsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new bugFixConfirmationsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugFixConfirmationsRepository: BugFixConfirmationsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val bugFixConfirmationsRepository: BugFixConfirmationsRepository by inject()
 * ```
 */
internal object BugFixConfirmationsRepositoryDefinition : (Scope, DefinitionParameters) -> BugFixConfirmationsRepository {
    /**
     * Builds a new repository per request. Its preferences are the single shared UserPreferences,
     * so data saved elsewhere is seen here.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugFixConfirmationsRepository {
        val userPreferences = scope.get<UserPreferences>()
        return BugFixConfirmationsRepository(preferences = userPreferences)
    }
}
