package io.test.android.di

import io.test.android.data.repository.SignUpRepository
import io.test.android.signup.SignUpViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a signUpViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val signUpViewModel: SignUpViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val signUpViewModel: SignUpViewModel by inject()
 * ```
 */
internal object SignUpViewModelDefinition : (Scope, DefinitionParameters) -> SignUpViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SignUpViewModel {
        // The SignUpRepository is resolved through Koin, so a test or alternate module can swap it
        // without touching this definition.
        val signUpRepository = scope.get<SignUpRepository>()
        return SignUpViewModel(repository = signUpRepository)
    }
}
