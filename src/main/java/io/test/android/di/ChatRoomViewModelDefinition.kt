package io.test.android.di

import io.test.android.data.repository.ChatRoomRepository
import io.test.android.invitations.viewmodel.ChatRoomViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a chatRoomViewModel when
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val chatRoomViewModel: ChatRoomViewModel by inject()
 *
 * // optional initialization to manage scoping
 * private val chatRoomViewModel: ChatRoomViewModel by inject()
 * ```
 */
internal object ChatRoomViewModelDefinition :
    (Scope, DefinitionParameters) -> ChatRoomViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChatRoomViewModel {
        // The repository is resolved from the scope instead of built inline, so whatever lifetime
        // its own definition declares is the one this ViewModel receives.
        val chatRoomRepository = scope.get<ChatRoomRepository>()
        return ChatRoomViewModel(repository = chatRoomRepository)
    }
}
