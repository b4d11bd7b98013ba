/*
 * Defers a Koin lookup of UserPreferences into a no-argument function that resolves only when it
 * is invoked.
 */
package io.test.android.invitations.fragment

import android.content.ComponentCallbacks
import io.test.android.UserPreferences
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BugListFragmentInjectUserPreferencesClosure(private val callbacks: ComponentCallbacks,
                                                  private val qualifier: Qualifier?,
                                                  private val parameters: ParametersDefinition?) : () -> UserPreferences {
    /**
     * The lookup runs on each call rather than at construction, so the Koin container must be
     * reachable from the callbacks by the time this is called.
     */
    override fun invoke(): UserPreferences = callbacks.getKoin().get(UserPreferences::class, qualifier, parameters)
}
