package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.ReferralsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new referralsRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val referralsRepository: ReferralsRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val referralsRepository: ReferralsRepository by inject()
 * ```
 */
internal object ReferralsRepositoryDefinition : (Scope, DefinitionParameters) -> ReferralsRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ReferralsRepository {
        // The UserPreferences instance is fetched from the scope, and a distinct
        // ReferralsRepository is created on every call without being cached here.
        val userPreferences = scope.get<UserPreferences>()
        return ReferralsRepository(preferences = userPreferences)
    }
}
