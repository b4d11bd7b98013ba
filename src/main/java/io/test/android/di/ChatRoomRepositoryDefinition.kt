package io.test.android.di

import io.test.android.UserPreferences
import io.test.android.data.repository.ChatRoomRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * This definition creates a new chatRoomRepository each time it is
 * requested. We expect example usage to be
 *
 * ```
 * // basic initialization
 * val chatRoomRepository: ChatRoomRepository by inject()
 *
 * // optional initialization to manage scoping
 * private val chatRoomRepository: ChatRoomRepository by inject()
 * ```
 */
internal object ChatRoomRepositoryDefinition : (Scope, DefinitionParameters) -> ChatRoomRepository {
    /**
     * The UserPreferences instance is looked up in the calling scope. Each invocation wraps it in
     * a newly built ChatRoomRepository, so repositories are never shared here.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChatRoomRepository {
        val userPreferences = scope.get<UserPreferences>()
        return ChatRoomRepository(preferences = userPreferences)
    }
}
