package io.test.android.ui.fragment

import android.content.ComponentCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RunningBugFixConfirmationFragmentSpecialInlinedInjectClosure(private val thisInject: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
    () -> FirebaseAnalytics {
    override operator fun invoke(): FirebaseAnalytics {
        val scope = thisInject.getKoin()
        return scope.get(qualifier, parameters)
    }
}
