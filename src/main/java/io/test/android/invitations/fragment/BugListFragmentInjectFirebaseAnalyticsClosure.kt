/*
 * Defers a Koin lookup of FirebaseAnalytics into a no-argument function, so nothing is resolved
 * until invoke runs.
 */
package io.test.android.invitations.fragment

import android.content.ComponentCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BugListFragmentInjectFirebaseAnalyticsClosure(private val callbacks: ComponentCallbacks,
                                                    private val qualifier: Qualifier?,
                                                    private val parameters: ParametersDefinition?) : () -> FirebaseAnalytics {
    /**
     * Every call repeats the lookup in the Koin container reached through the callbacks, and
     * passes the stored qualifier and parameters through unchanged, including nulls.
     */
    override fun invoke(): FirebaseAnalytics = callbacks.getKoin().get(FirebaseAnalytics::class, qualifier, parameters)
}
