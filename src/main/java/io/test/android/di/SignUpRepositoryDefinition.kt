package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.SignUpRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new signUpRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val signUpRepository: SignUpRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val signUpRepository: SignUpRepository by inject()
 * ```
 */
internal object SignUpRepositoryDefinition : (Scope, DefinitionParameters) -> SignUpRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SignUpRepository {
        // Koin resolves UserPreferences from the scope, and each call returns its own
        // SignUpRepository wrapping that shared preferences object.
        val userPreferences = scope.get<UserPreferences>()
        return SignUpRepository(preferences = userPreferences)
    }
}
