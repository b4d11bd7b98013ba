/*
 * Registers the app's Koin definitions on the given module when invoked. UserPreferences and
 * FirebaseAnalytics are singletons, every repository is a factory, and every ViewModel goes
 * through Koin's viewModel DSL. Each definition is a separate object that resolves its own
 * dependencies from the scope when an instance is requested, not when it is registered. A
 * definition such as BugListViewModelDefinition therefore receives a newly built repository each
 * time it runs.
 */
package io.test.android.di

import com.google.firebase.analytics.FirebaseAnalytics
import io.test.android.UserPreferences
import io.test.android.confirmations.BugFixConfirmationsViewModel
import io.test.android.data.repository.BugFixConfirmationsRepository
import io.test.android.data.repository.BugListRepository
import io.test.android.data.repository.BugReportRepository
import io.test.android.data.repository.BugReproductionsRepository
import io.test.android.data.repository.ChatRoomRepository
import io.test.android.data.repository.InvitationDetailsRepository
import io.test.android.data.repository.LoginRepository
import io.test.android.data.repository.ReferralsRepository
import io.test.android.data.repository.ScanQRCodeRepository
import io.test.android.data.repository.SignUpRepository
import io.test.android.data.repository.TestSessionsRepository
import io.test.android.data.repository.TesterInvitationsRepository
import io.test.android.invitations.viewmodel.BugListViewModel
import io.test.android.invitations.viewmodel.BugReportViewModel
import io.test.android.invitations.viewmodel.ChatRoomViewModel
import io.test.android.invitations.viewmodel.InvitationDetailsViewModel
import io.test.android.invitations.viewmodel.TestSessionsViewModel
import io.test.android.invitations.viewmodel.TesterInvitationsViewModel
import io.test.android.login.LoginViewModel
import io.test.android.login.ScanQRCodeViewModel
import io.test.android.profile.ReferralViewModel
import io.test.android.reproductions.BugReproductionsViewModel
import io.test.android.signup.SignUpViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

/**
 * As a (Module) -> Unit, this object can be applied to any Module instance.
 */
internal object AppModuleDeclaration : (Module) -> Unit {
    override fun invoke(module: Module) {
        // single keeps one instance per Koin context, created on first request. Repositories built
        // later all receive this same object, so data saved through one of them is seen by the
        // others.
        module.single<UserPreferences>(definition = UserPreferencesDefinition)
        module.single<FirebaseAnalytics>(definition = FirebaseAnalyticsDefinition)
        // factory builds a new repository on each get. LoginRepositoryDefinition, for example,
        // passes it the singleton UserPreferences.
        module.factory<LoginRepository>(definition = LoginRepositoryDefinition)
        module.factory<ScanQRCodeRepository>(definition = ScanQRCodeRepositoryDefinition)
        module.factory<BugFixConfirmationsRepository>(definition = BugFixConfirmationsRepositoryDefinition)
        module.factory<BugReproductionsRepository>(definition = BugReproductionsRepositoryDefinition)
        module.factory<ReferralsRepository>(definition = ReferralsRepositoryDefinition)
        module.factory<SignUpRepository>(definition = SignUpRepositoryDefinition)
        module.factory<TesterInvitationsRepository>(definition = TesterInvitationsRepositoryDefinition)
        module.factory<InvitationDetailsRepository>(definition = InvitationDetailsRepositoryDefinition)
        module.factory<ChatRoomRepository>(definition = ChatRoomRepositoryDefinition)
        module.factory<BugListRepository>(definition = BugListRepositoryDefinition)
        module.factory<BugReportRepository>(definition = BugReportRepositoryDefinition)
        module.factory<TestSessionsRepository>(definition = TestSessionsRepositoryDefinition)

        // viewModel ties each instance to the requesting ViewModelStoreOwner, so it survives
        // configuration changes, and the repository it gets is created once along with it.
        module.viewModel<LoginViewModel>(definition = LoginViewModelDefinition)
        module.viewModel<ScanQRCodeViewModel>(definition = ScanQRCodeViewModelDefinition)
        module.viewModel<BugFixConfirmationsViewModel>(definition = BugFixConfirmationsViewModelDefinition)
        module.viewModel<BugReproductionsViewModel>(definition = BugReproductionsViewModelDefinition)
        module.viewModel<ReferralViewModel>(definition = ReferralViewModelDefinition)
        module.viewModel<SignUpViewModel>(definition = SignUpViewModelDefinition)
        module.viewModel<TesterInvitationsViewModel>(definition = TesterInvitationsViewModelDefinition)
        module.viewModel<InvitationDetailsViewModel>(definition = InvitationDetailsViewModelDefinition)
        module.viewModel<ChatRoomViewModel>(definition = ChatRoomViewModelDefinition)
        module.viewModel<BugListViewModel>(definition = BugListViewModelDefinition)
        module.viewModel<BugReportViewModel>(definition = BugReportViewModelDefinition)
        module.viewModel<TestSessionsViewModel>(definition = TestSessionsViewModelDefinition)
    }
}
