/*
 * Resolves UserPreferences from the Koin container reached through the given component, using the
 * stored qualifier and parameters; each invoke asks Koin again, and the module declaration decides
 * whether the instance is shared.
 */
package io.test.android.ui.fragment

import android.content.ComponentCallbacks
import io.test.android.UserPreferences
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RunningBugFixConfirmationFragmentInjectUserPreferencesClosure(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
    () -> UserPreferences {
    override operator fun invoke(): UserPreferences {
        return callbacks.getKoin().get(qualifier, parameters)
    }
}
