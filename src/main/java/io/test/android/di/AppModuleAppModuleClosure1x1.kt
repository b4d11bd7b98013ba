package io.test.android.di

import io.test.android.UserPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition provides the singular instance of user preferences to the app
 */
internal object AppModuleAppModuleClosure1x1 : (Scope, DefinitionParameters) -> UserPreferences {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserPreferences {
        return UserPreferences(context = scope.androidContext())
    }
}
