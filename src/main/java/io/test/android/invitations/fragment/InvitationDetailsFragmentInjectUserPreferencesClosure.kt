/*
 * Looks up UserPreferences each time it is invoked, from the Koin instance obtained through the
 * captured ComponentCallbacks rather than an explicit scope, forwarding the optional qualifier and
 * parameter supplier as given.
 */
package io.test.android.invitations.fragment

import android.content.ComponentCallbacks
import io.test.android.UserPreferences
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class InvitationDetailsFragmentInjectUserPreferencesClosure(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> UserPreferences {
    override fun invoke(): UserPreferences {
        return callbacks.getKoin().get(
            UserPreferences::class,
            qualifier,
            parameters
        )
    }
}
