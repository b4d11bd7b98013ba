/*
 * Backs a chat-room screen by loading message history and sending messages through the repository,
 * while a presence channel pushes new messages and member counts. Every result reaches observers
 * only through the LiveData pairs below, each a private mutable value behind a read-only view.
 * Repository calls run in viewModelScope and set values directly, while the channel listeners use
 * postValue. subscribeChannel must run before unsubscribeChannel or any channel callback, because
 * it first assigns both lateinit fields.
 */
package io.test.android.invitations.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PresenceChannel
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

import io.test.android.api.Server
import io.test.android.api.request.ChatMessageRequest
import io.test.android.api.response.ErrorResponse
import io.test.android.data.Constants
import io.test.android.data.model.ChatMessage
import io.test.android.data.repository.ChatRoomRepository

import kotlinx.coroutines.launch

class ChatRoomViewModel(private val repository: ChatRoomRepository) : ViewModel() {

    private lateinit var pusher: Pusher
    private lateinit var channel: PresenceChannel

    private val _chatMessagesListResponse = MutableLiveData<List<ChatMessage>>()
    val messagesListResponse: LiveData<List<ChatMessage>> = _chatMessagesListResponse

    private val _chatMessageResponse = MutableLiveData<ChatMessage>()
    val sendMessageResponse: LiveData<ChatMessage> = _chatMessageResponse

    private val _pusherResponse = MutableLiveData<ChatMessage>()
    val pusherResponse: LiveData<ChatMessage> = _pusherResponse

    private val _usersCountResponse = MutableLiveData<Int>()
    val usersCountResponse: LiveData<Int> = _usersCountResponse

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    /**
     * Fetches one page of messages for a test cycle, with beforeId passed through to the
     * repository. A successful response with no body publishes a null list. A failed response has
     * its error body parsed into ErrorResponse. If that parse throws JsonDataException, the error
     * stays null and null is published to error. Other exceptions, from the call or from reading
     * the body, go through the outer catch and publish their message instead.
     */
    fun getChatMessages(testCycleId: Int, beforeId: Int?) {
        viewModelScope.launch {
            try {
                val response = repository.getChatMessages(
                    testCycleId,
                    beforeId
                )
                if (response.isSuccessful) {
                    _chatMessagesListResponse.value = response.body()?.chatMessages
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter<ErrorResponse>(ErrorResponse::class.java)
                    var error: ErrorResponse? = null
                    try {
                        error = response.errorBody()?.string()?.let { jsonAdapter.fromJson(it) }
                    } catch (e: JsonDataException) {
                        e.printStackTrace()
                    }
                    _error.value = error?.error
                }
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Sends a message and publishes the saved message from the response. Its error handling
     * matches getChatMessages step for step.
     */
    fun sendChatMessage(
        id: Int,
        request: ChatMessageRequest
    ) {
        viewModelScope.launch {
            try {
                val response = repository.sendChatMessage(
                    id,
                    request
                )
                if (response.isSuccessful) {
                    _chatMessageResponse.value = response.body()?.chatMessage
                } else {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter<ErrorResponse>(ErrorResponse::class.java)
                    var error: ErrorResponse? = null
                    try {
                        error = response.errorBody()?.string()?.let { jsonAdapter.fromJson(it) }
                    } catch (e: JsonDataException) {
                        e.printStackTrace()
                    }
                    _error.value = error?.error
                }
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Only errors reach observers; state changes are just logged.
     */
    private val connectionEventListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(change: ConnectionStateChange?) {
            Log.d("Pusher", change?.currentState?.name)
        }

        override fun onError(message: String?, code: String?, e: java.lang.Exception?) {
            Log.d("Pusher", message)
            _error.postValue(message)
        }
    }

    private val channelEventListener = object : PresenceChannelEventListener {
        override fun onAuthenticationFailure(message: String?, e: Exception?) {
            _error.postValue(message)
            Log.d("Pusher", "onAuthenticationFailure")
        }

        override fun onSubscriptionSucceeded(channelName: String?) {
            Log.d("Pusher", "onSubscriptionSucceeded")
        }

        // Receives the full member set once the subscription succeeds, so its size is the starting
        // count. A null set posts a null count.
        override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {
            _usersCountResponse.postValue(users?.size)
            Log.d("Pusher", "onUsersInformationReceived")
        }

        // The user argument names a single member, so the count is read from the channel's whole
        // member set. This relies on channel already being assigned.
        override fun userSubscribed(channelName: String?, user: User?) {
            _usersCountResponse.postValue(channel.users?.size)
            Log.d("Pusher", "userSubscribed")
        }

        override fun userUnsubscribed(channelName: String?, user: User?) {
            _usersCountResponse.postValue(channel.users?.size)
            Log.d("Pusher", "userUnsubscribed")
        }

        // Parses the event payload into a ChatMessage and posts it to pusherResponse. It is kept
        // apart from sendMessageResponse, so a message this client sent is reported there
        // separately from any copy that arrives here.
        override fun onEvent(pusherEvent: PusherEvent?) {
            val message = ChatMessage.fromJSONString(pusherEvent?.data)
            _pusherResponse.postValue(message)
            Log.d("Pusher onEvent", pusherEvent?.data.toString())
        }
    }

    /**
     * Presence channels need authorization, so the authorizer sends the stored API token as an
     * Authorization header to the auth endpoint. The client connects with a listener for all
     * connection states, then subscribes to the channel and binds only the new-message event. A
     * null testCycleId is interpolated as the text "null" in the channel name.
     */
    fun subscribeChannel(testCycleId: Int?) {
        val authorizer = HttpAuthorizer(Server.url("https://api.chatroom.example/tester/v1/pusher/auth"))
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "token ${repository.preferences.apiToken}"
        authorizer.setHeaders(headers)

        val options = PusherOptions()
        options.setCluster("eu")
        options.setAuthorizer(authorizer)
        pusher = Pusher(
            "YOUR_PUSHER_APP_KEY",
            Server.pusher(options)
        )
        pusher.connect(connectionEventListener, ConnectionState.ALL)
        channel = pusher.subscribePresence(
            "${Constants.PUSHER_CHANNEL_PREFIX}$testCycleId",
            channelEventListener,
            Constants.PUSHER_EVENT_NEW_MESSAGE
        )
    }

    /**
     * The name must be rebuilt from the same testCycleId passed to subscribeChannel to match the
     * subscribed channel. Calling this first throws, since pusher is still uninitialized.
     */
    fun unsubscribeChannel(testCycleId: Int?) {
        pusher.unsubscribe("${Constants.PUSHER_CHANNEL_PREFIX}$testCycleId")
        pusher.disconnect()
    }
}
