package io.test.android.di

import io.test.android.data.repository.LoginRepository
import io.test.android.login.LoginViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a loginViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val loginViewModel: LoginViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val loginViewModel: LoginViewModel by inject()
 * ```
 */
internal object LoginViewModelDefinition : (Scope, DefinitionParameters) -> LoginViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel {
        // The repository is taken from the scope, so the LoginViewModel gets whatever instance and
        // lifetime the LoginRepository definition provides.
        val loginRepository = scope.get<LoginRepository>()
        return LoginViewModel(repository = loginRepository)
    }
}
