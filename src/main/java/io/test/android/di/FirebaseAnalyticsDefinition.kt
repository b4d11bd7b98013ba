package io.test.android.di

import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition lazily creates the Analytics singleton when first
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val analytics: FirebaseAnalytics by inject()
 *
 * // optional initialization to manage scoping
 * private val analytics: FirebaseAnalytics by inject()
 * ```
 */
internal object FirebaseAnalyticsDefinition : (Scope, DefinitionParameters) -> FirebaseAnalytics {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FirebaseAnalytics {
        // getInstance hands back the process-wide analytics object, so repeated calls share one
        // instance. androidContext() requires Koin to have been started with a context.
        return FirebaseAnalytics.getInstance(scope.androidContext())
    }
}
