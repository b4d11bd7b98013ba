/*
 * Resolves FirebaseAnalytics when invoked from the Koin instance reached through the captured
 * ComponentCallbacks, not from a given scope, passing the optional qualifier and parameter
 * supplier through unchanged.
 */
package io.test.android.invitations.fragment

import android.content.ComponentCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentInjectFirebaseAnalyticsClosure(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> FirebaseAnalytics {
    override fun invoke(): FirebaseAnalytics {
        return callbacks.getKoin().get(
            FirebaseAnalytics::class,
            qualifier,
            parameters
        )
    }
}
