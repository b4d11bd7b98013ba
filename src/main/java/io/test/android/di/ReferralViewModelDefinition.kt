package io.test.android.di

import io.test.android.data.repository.ReferralsRepository
import io.test.android.profile.ReferralViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a referralViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val referralViewModel: ReferralViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val referralViewModel: ReferralViewModel by inject()
 * ```
 */
internal object ReferralViewModelDefinition : (Scope, DefinitionParameters) -> ReferralViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ReferralViewModel {
        // The ViewModel depends on ReferralsRepository, the plural name, resolved from this scope.
        // Its lifetime is set by that definition, not by this one.
        val referralsRepository = scope.get<ReferralsRepository>()
        return ReferralViewModel(repository = referralsRepository)
    }
}
