package io.test.android.invitations.fragment

import android.content.ComponentCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentSpecialInlinedInjectClosure2(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> FirebaseAnalytics {
    override fun invoke(): FirebaseAnalytics {
        return callbacks.getKoin().rootScope.get(
            FirebaseAnalytics::class,
            qualifier,
            parameters
        )
    }
}
