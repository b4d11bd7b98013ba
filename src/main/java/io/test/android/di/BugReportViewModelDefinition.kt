package io.test.android.di

import io.test.android.data.repository.BugReportRepository
import io.test.android.invitations.viewmodel.BugReportViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a bugReportViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val bugReportViewModel: BugReportViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val bugReportViewModel: BugReportViewModel by inject()
 * ```
 */
internal object BugReportViewModelDefinition :
    (Scope, DefinitionParameters) -> BugReportViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BugReportViewModel {
        // BugReportRepository is a factory, so each view model gets its own repository instance.
        val bugReportRepository = scope.get<BugReportRepository>()
        return BugReportViewModel(repository = bugReportRepository)
    }
}
