/*
 * Resolves FirebaseAnalytics from the Koin container reached through the given component, using
 * the stored qualifier and parameters; each invoke asks Koin again, and whether it returns the
 * same instance depends on the module declaration.
 */
package io.test.android.ui.fragment

import android.content.ComponentCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RunningBugFixConfirmationFragmentInjectFirebaseAnalyticsClosure(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
    () -> FirebaseAnalytics {
    override operator fun invoke(): FirebaseAnalytics {
        return callbacks.getKoin().get(qualifier, parameters)
    }
}
