package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.ScanQRCodeRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new scanQRCodeRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val scanQRCodeRepository: ScanQRCodeRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val scanQRCodeRepository: ScanQRCodeRepository by inject()
 * ```
 */
internal object ScanQRCodeRepositoryDefinition : (Scope, DefinitionParameters) -> ScanQRCodeRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ScanQRCodeRepository {
        // This constructor names its argument userPreferences, unlike the other repositories,
        // which take preferences. A new instance is built on each call.
        val userPreferences = scope.get<UserPreferences>()
        return ScanQRCodeRepository(userPreferences = userPreferences)
    }
}
