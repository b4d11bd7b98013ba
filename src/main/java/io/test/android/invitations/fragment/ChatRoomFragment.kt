/*
 * Runs the chat of one test cycle. It loads pages of messages through ChatRoomViewModel,
 * subscribes to its live channel and shows the messages in a private adapter. onCreateView builds
 * the list, onActivityCreated reads the cycle id, attaches the observers and asks for the first
 * page, and onDestroy unsubscribes. A sent message appears at once under a random uid, and a later
 * copy with that uid replaces it. The host hears of every count change through ChatEventsListener.
 */
package io.test.android.invitations.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.UserPreferences
import io.test.android.api.request.ChatMessageRequest
import io.test.android.data.Constants
import io.test.android.data.model.Author
import io.test.android.data.model.ChatMessage
import io.test.android.invitations.viewmodel.ChatRoomViewModel
import io.test.android.util.DateTimeHelper
import io.test.android.util.Util
import java.util.UUID
import org.koin.android.ext.android.getKoin
import org.koin.core.annotation.KoinInternal

class ChatRoomFragment : Fragment() {

    interface ChatEventsListener {
        fun onUsersCountChanged(countText: String)
        fun onMessagesCountChanged(count: Int)
    }

    companion object {
        /**
         * The listener is kept only on this instance. A fragment the system recreates through the
         * empty constructor has no listener until onActivityCreated falls back to the activity.
         */
        fun newInstance(listener: ChatEventsListener): ChatRoomFragment {
            val instance = ChatRoomFragment()
            instance.chatEventsListener = listener
            return instance
        }
    }

    private val viewModel: ChatRoomViewModel by lazy(ChatRoomFragmentViewModelClosure(this, null, null))
    @OptIn(KoinInternal::class)
    private val userPreferences: UserPreferences by lazy(ChatRoomFragmentInjectUserPreferencesClosure(getKoin().scopeRegistry.rootScope, null, null))

    private var chatEventsListener: ChatEventsListener? = null
    private lateinit var adapter: ChatMessagesAdapter
    /**
     * This is null only when the activity, intent or extras are missing. Bundle.getInt returns 0
     * for an absent key, so a missing extra gives 0, not null.
     */
    private var testCycleId: Int? = null
    private var isSubscribed = false
    /**
     * This is true while a page request is pending, so scrolling does not ask again. The page
     * observer and the error observer both clear it.
     */
    private var isLoading = false
    /**
     * This becomes false once an empty page arrives, and this class never sets it back, so paging
     * toward older messages stops for good.
     */
    private var hasOlderMessages = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.chat_room_fragment, container, false)

        initRecyclerView(view)

        view.findViewById<View>(R.id.chat_send).setOnClickListener {
            sendMessage()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        chatEventsListener = chatEventsListener ?: activity as? ChatEventsListener

        testCycleId = activity?.intent?.extras?.getInt(Constants.EXTRA_TEST_ID)

        observeData()

        // The first page is asked for with no before-id. The subscription is recorded so that
        // onDestroy knows to undo it.
        testCycleId?.let {
            isLoading = true
            viewModel.getChatMessages(it, null)

            viewModel.subscribeChannel(it)
            isSubscribed = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isSubscribed) {
            viewModel.unsubscribeChannel(testCycleId)
            isSubscribed = false
        }
    }

    private fun initRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.chat_messages)
        val layoutManager = LinearLayoutManager(requireContext())
        // Stacking from the end keeps a short list pinned to the bottom.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        adapter = ChatMessagesAdapter(ArrayList(), requireContext(), userPreferences.userID)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolled to the top: load the messages before the oldest one
                if (!isLoading && hasOlderMessages && adapter.itemCount > 0 &&
                    layoutManager.findFirstVisibleItemPosition() == 0) {
                    // The item count check matters because loadOlderMessages pages back from the
                    // oldest id and does nothing without one.
                    loadOlderMessages()
                }
            }
        })
    }

    private fun observeData() {
        // A null or empty page means nothing older is left. The list scrolls to the end after a
        // first page, or after a page that added messages at the bottom. A page of only older
        // messages leaves the scroll position alone.
        viewModel.messagesListResponse.observe(viewLifecycleOwner, Observer { messages ->
            isLoading = false
            if (messages.isNullOrEmpty()) {
                hasOlderMessages = false
            } else {
                val wasEmpty = adapter.itemCount == 0
                val appended = adapter.addMessages(messages)
                if (wasEmpty || appended) {
                    scrollToLastMessage()
                }
            }
            chatEventsListener?.onMessagesCountChanged(adapter.itemCount)
        })

        viewModel.sendMessageResponse.observe(viewLifecycleOwner, Observer { message ->
            if (message != null) {
                // When the answer has the uid or id of a listed row, receiveMessage replaces that
                // row in place; otherwise it adds a new row.
                adapter.receiveMessage(message)
                chatEventsListener?.onMessagesCountChanged(adapter.itemCount)
            }
        })

        viewModel.pusherResponse.observe(viewLifecycleOwner, Observer { message ->
            if (message != null) {
                // A live message always scrolls to the end, even when it only replaces a row that
                // is already shown.
                adapter.receiveMessage(message)
                scrollToLastMessage()
                chatEventsListener?.onMessagesCountChanged(adapter.itemCount)
            }
        })

        viewModel.usersCountResponse.observe(viewLifecycleOwner, Observer { count ->
            if (count != null) {
                // The count both picks the plural form and fills it in; for example, 3 picks and
                // formats the form for 3.
                chatEventsListener?.onUsersCountChanged(
                    resources.getQuantityString(R.plurals.users_online, count, count)
                )
            }
        })

        viewModel.error.observe(viewLifecycleOwner, Observer { error ->
            isLoading = false
            // Clearing isLoading lets the next scroll try the page again. A null error falls back
            // to the general message.
            Toast.makeText(requireContext(), error ?: getString(R.string.general_request_issue), Toast.LENGTH_LONG).show()
        })
    }

    private fun loadOlderMessages() {
        val id = testCycleId ?: return
        val oldestId = adapter.oldestMessageId() ?: return
        isLoading = true
        viewModel.getChatMessages(id, oldestId)
    }

    private fun sendMessage() {
        val id = testCycleId ?: return
        val input = requireView().findViewById<EditText>(R.id.chat_input)
        val body = input.text.toString().trim()
        if (body.isEmpty()) return

        // The uid links the local copy to the server's copy so that receiveMessage can swap one
        // for the other. The timestamp is milliseconds divided by 1000, so it is in whole seconds.
        val uid = UUID.randomUUID().toString()
        val author = Author(userPreferences.userID)
        author.name = userPreferences.getDisplayName()

        // Shown right away; marked delivered when the server answers
        adapter.receiveMessage(
            ChatMessage(
                body = body,
                author = author,
                timestamp = System.currentTimeMillis() / 1000,
                uid = uid,
                isDelivered = false
            )
        )
        scrollToLastMessage()
        chatEventsListener?.onMessagesCountChanged(adapter.itemCount)

        input.text.clear()
        Util.hideKeyboard(activity)

        // The request carries only the body and the uid; the author and time shown locally are not
        // sent.
        viewModel.sendChatMessage(id, ChatMessageRequest(ChatMessage(body = body, uid = uid)))
    }

    private fun scrollToLastMessage() {
        if (adapter.itemCount > 0) {
            requireView().findViewById<RecyclerView>(R.id.chat_messages).scrollToPosition(adapter.itemCount - 1)
        }
    }

    private class ChatMessagesAdapter(
        val messages: ArrayList<ChatMessage>,
        val context: Context,
        val myId: Int
    ) : RecyclerView.Adapter<ChatMessagesAdapter.ChatMessageViewHolder>() {

        override fun getItemCount(): Int {
            return messages.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageViewHolder {
            val layoutInflater = LayoutInflater.from(context)
            return ChatMessageViewHolder(layoutInflater, parent)
        }

        override fun onBindViewHolder(holder: ChatMessageViewHolder, position: Int) {
            holder.bind(messages[position])
        }

        /**
         * Returns the smallest id among messages that have one; for example, ids 12 and 9 plus a
         * message with no id give 9. It returns null when no message has an id.
         */
        fun oldestMessageId(): Int? = messages.mapNotNull { it.id }.minOrNull()

        /**
         * Adds a page of messages from the server: older ones go on top, newer ones at the bottom.
         * Returns true when messages were added at the bottom.
         */
        fun addMessages(list: List<ChatMessage>): Boolean {
            // Drops messages without an id and any whose id is already listed, then sorts the rest
            // by id, ascending.
            val fresh = list
                .filter { message -> message.id != null && messages.none { it.id == message.id } }
                .sortedBy { it.id }
            val oldestId = oldestMessageId()
            // With nothing listed, the whole page counts as older and goes on top. Example: with
            // ids 10 to 20 listed, a page of 5, 6 and 21 puts 5 and 6 at positions 0 and 1, and 21
            // at the bottom.
            val older = if (oldestId == null) fresh else fresh.filter { it.id!! < oldestId }
            val newer = fresh.filter { !older.contains(it) }

            if (older.isNotEmpty()) {
                messages.addAll(0, older)
                notifyItemRangeInserted(0, older.size)
            }
            if (newer.isNotEmpty()) {
                val lastPos = messages.size
                messages.addAll(newer)
                notifyItemRangeInserted(lastPos, newer.size)
            }
            // A first page returns false even though it filled the list, because oldestId was
            // null. The fragment covers that case with its wasEmpty check.
            return newer.isNotEmpty() && oldestId != null
        }

        /**
         * A sent, answered or live message: replaces the message with the same uid (or id), else goes at the bottom.
         */
        fun receiveMessage(message: ChatMessage) {
            // Matches a row with the same non-empty uid or the same non-null id; the first match
            // wins.
            val position = messages.indexOfFirst {
                (!message.uid.isNullOrEmpty() && it.uid == message.uid) || (message.id != null && it.id == message.id)
            }
            if (position >= 0) {
                // Keeps the author already shown when the incoming copy has none, so the row keeps
                // its name.
                if (message.author == null) {
                    message.author = messages[position].author
                }
                messages[position] = message
                notifyItemChanged(position)
            } else {
                messages.add(message)
                notifyItemInserted(messages.size - 1)
            }
        }

        inner class ChatMessageViewHolder(
            inflater: LayoutInflater,
            parent: ViewGroup
        ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_chat_message, parent, false)) {

            private val container: LinearLayout = itemView.findViewById(R.id.chat_message_container)

            private val author: TextView = itemView.findViewById(R.id.chat_message_author)

            private val body: TextView = itemView.findViewById(R.id.chat_message_body)

            private val time: TextView = itemView.findViewById(R.id.chat_message_time)

            fun bind(message: ChatMessage) {
                // A null author and a false isMe both count as someone else.
                val isMe = message.author?.isMe(myId) == true

                container.gravity = if (isMe) Gravity.END else Gravity.START
                author.text = if (isMe) context.getString(R.string.chat_me) else message.author?.name
                body.text = HtmlCompat.fromHtml(message.body ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
                body.setBackgroundResource(if (isMe) R.color.colorPrimaryBlue else R.color.Gray)

                // Recomputed and stored on the message at every bind, so the relative time is
                // refreshed whenever the row is bound again.
                message.timePassed = DateTimeHelper.calculateTimePassed(message.timestamp, context)
                time.text = message.timePassed

                // A local copy stays at half opacity until a copy with isDelivered set replaces
                // it.
                itemView.alpha = if (message.isDelivered) 1f else 0.5f
            }
        }
    }
}
