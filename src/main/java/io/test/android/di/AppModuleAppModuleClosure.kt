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

internal object AppModuleAppModuleClosure : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single<UserPreferences>(definition = AppModuleAppModuleClosure1x1)
        module.single<FirebaseAnalytics>(definition = AppModuleAppModuleClosure1x2)
        module.factory<LoginRepository>(definition = AppModuleAppModuleClosure1x3)
        module.factory<ScanQRCodeRepository>(definition = AppModuleAppModuleClosure1x4)
        module.factory<BugFixConfirmationsRepository>(definition = AppModuleAppModuleClosure1x5)
        module.factory<BugReproductionsRepository>(definition = AppModuleAppModuleClosure1x6)
        module.factory<ReferralsRepository>(definition = AppModuleAppModuleClosure1x7)
        module.factory<SignUpRepository>(definition = AppModuleAppModuleClosure1x8)
        module.factory<TesterInvitationsRepository>(definition = AppModuleAppModuleClosure1x9)
        module.factory<InvitationDetailsRepository>(definition = AppModuleAppModuleClosure1x10)
        module.factory<ChatRoomRepository>(definition = AppModuleAppModuleClosure1x11)
        module.factory<BugListRepository>(definition = AppModuleAppModuleClosure1x12)
        module.factory<BugReportRepository>(definition = AppModuleAppModuleClosure1x13)
        module.factory<TestSessionsRepository>(definition = AppModuleAppModuleClosure1x14)

        module.viewModel<LoginViewModel>(definition = AppModuleAppModuleClosure1x15)
        module.viewModel<ScanQRCodeViewModel>(definition = AppModuleAppModuleClosure1x16)
        module.viewModel<BugFixConfirmationsViewModel>(definition = AppModuleAppModuleClosure1x17)
        module.viewModel<BugReproductionsViewModel>(definition = AppModuleAppModuleClosure1x18)
        module.viewModel<ReferralViewModel>(definition = AppModuleAppModuleClosure1x19)
        module.viewModel<SignUpViewModel>(definition = AppModuleAppModuleClosure1x20)
        module.viewModel<TesterInvitationsViewModel>(definition = AppModuleAppModuleClosure1x21)
        module.viewModel<InvitationDetailsViewModel>(definition = AppModuleAppModuleClosure1x22)
        module.viewModel<ChatRoomViewModel>(definition = AppModuleAppModuleClosure1x23)
        module.viewModel<BugListViewModel>(definition = AppModuleAppModuleClosure1x24)
        module.viewModel<BugReportViewModel>(definition = AppModuleAppModuleClosure1x25)
        module.viewModel<TestSessionsViewModel>(definition = AppModuleAppModuleClosure1x26)
    }
}
