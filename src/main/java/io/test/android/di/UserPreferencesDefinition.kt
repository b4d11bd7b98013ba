package io.test.android.di

import io.test.android.UserPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition provides the singular instance of user preferences to the app
 */
internal object UserPreferencesDefinition : (Scope, DefinitionParameters) -> UserPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserPreferences {
        // The context comes from androidContext(), which requires Koin to have been started with
        // one.
        return UserPreferences(context = scope.androidContext())
    }
}
