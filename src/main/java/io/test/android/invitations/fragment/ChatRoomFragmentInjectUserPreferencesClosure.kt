/*
 * Supplies a UserPreferences on demand by asking the captured Koin scope for it, passing the
 * stored qualifier and optional parameter supplier through unchanged.
 */
package io.test.android.invitations.fragment

import io.test.android.UserPreferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ChatRoomFragmentInjectUserPreferencesClosure(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : () -> UserPreferences {
    override fun invoke(): UserPreferences {
        // Lookup happens only when invoked, so a missing definition fails here rather than at
        // construction.
        return scope.get(
            UserPreferences::class,
            qualifier,
            parameters
        )
    }
}
