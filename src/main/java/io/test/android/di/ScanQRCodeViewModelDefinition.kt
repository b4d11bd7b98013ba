package io.test.android.di

import io.test.android.data.repository.ScanQRCodeRepository
import io.test.android.login.ScanQRCodeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a ScanQRCodeViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val scanQRCodeViewModel: ScanQRCodeViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val scanQRCodeViewModel: ScanQRCodeViewModel by inject()
 * ```
 */
internal object ScanQRCodeViewModelDefinition : (Scope, DefinitionParameters) -> ScanQRCodeViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ScanQRCodeViewModel {
        // The repository is pulled from the scope, so the lifetime declared for
        // ScanQRCodeRepository decides whether ViewModels built here share one.
        val scanQRCodeRepository = scope.get<ScanQRCodeRepository>()
        return ScanQRCodeViewModel(repository = scanQRCodeRepository)
    }
}
