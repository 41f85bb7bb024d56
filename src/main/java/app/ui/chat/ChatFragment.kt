/*
 * Runs the chat panel of a live session: the message list, the input row with emoji, send and
 * hand-raise buttons, the pinned-message banner, the private-chat label, and the blocked, disabled
 * and first-use panels. State arrives from two places: the SessionManager singleton (lock flag,
 * message inserts and removals, chat-enabled flag, draft text) and the activity-scoped
 * SessionViewModel (session metadata, input mode, hand-raise state). Observers on that state only
 * switch view visibility, sizes and enabled flags. onCreateView must inflate the binding before
 * any setup step, because every helper reads chatBinding. Private flags tie the pieces together:
 * badgeVisible, autoScroll and unreadCount link the scroll listener to the message observer, and
 * handRaiseOn and handRaiseIdle link the hand-raise handling to the send button and panel sizing.
 */
package app.ui.chat

import adapter.ChatAdapter
import analytics.AnalyticsManager
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chatevents.ChatEvent
import co.classplus.app.data.model.antmedia.Messages
import co.classplus.app.data.model.hms.HMSMetaDataValues
import co.hodor.fyhld.R
import com.bumptech.glide.Glide
import com.vanniktech.emoji.EmojiPopup
import databinding.ChatFragmentBinding
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import extensions.ViewUtils
import interaction.ChatEventListener
import interaction.ChatEventType
import messaging.MessageSender
import model.MessageType
import session.SessionManager
import utils.AppLogger
import utils.DateFormatter
import utils.DelayUtils
import utils.DimenUtils
import viewmodel.ChatViewModel
import viewmodel.SessionViewModel
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements View.OnClickListener so every container view registered in setupClickListeners shares
 * the single onClick below.
 */
class ChatFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreate from the activity's ViewModelProvider and bound into the layout as its
     * view model, so it is shared with anything else scoped to the same activity.
     */
    lateinit var chatViewModel: ChatViewModel
    /**
     * Lazily resolved against the activity scope, so it is the same instance the host activity
     * uses; first access needs the fragment to be attached, because requireActivity throws
     * otherwise.
     */
    private  val sessionViewModel: SessionViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SessionViewModel::class.java)
    }
    lateinit var chatBinding: ChatFragmentBinding

    /**
     * Built in setupEmojiPopup during onCreateView; toggleEmojiKeyboard relies on it already
     * existing.
     */
    private lateinit var emojiPopup: EmojiPopup

    /**
     * Number of messages that arrived while the scroll-down button was showing. It is displayed
     * capped, so 99 shows "99" and 100 shows "99+", and it is reset to 0 once the list settles on
     * its last item.
     */
    private var unreadCount = 0
    /**
     * True while the user has scrolled away from the newest message; the message observer then
     * counts unread messages instead of scrolling.
     */
    private var badgeVisible = false
    /**
     * Set when this fragment starts its own smooth scroll to the newest message, so the scroll
     * listener does not mistake that scroll for the user leaving the bottom and show the
     * scroll-down button.
     */
    private var autoScroll = false
    /**
     * Whether hand raise is offered right now. updateSendButton only lets the hand-raise button
     * replace send while this is true.
     */
    private var handRaiseOn = false

    /**
     * Dismisses the first-use intro and shows the message panel. The empty placeholder is shown
     * first and then hidden again if SessionManager already holds messages. Clearing the pending
     * flag makes later metadata updates show the message panel instead of the got-it view.
     */
    private fun onGotItClick(view: View?) {
        ViewUtils.gone(chatBinding.llGotItParent.root)
        ViewUtils.visible(chatBinding.messagePanel.root)
        ViewUtils.visible(chatBinding.llLiveClassEmpty)
        ViewUtils.gone(chatBinding.llLiveClassFirstEmptyCase)
        if(SessionManager.getInstance().getMessages().size > 0){
            ViewUtils.gone(chatBinding.llLiveClassEmpty)
        }
        sessionViewModel.setGotItPending(false)
    }

    /**
     * False while a hand-raise request is pending or accepted. updateMessagePanelSize then keeps
     * the hand-raise icon at zero padding instead of the normal icon padding.
     */
    private var handRaiseIdle = true

    /**
     * Resets the hand-raise-requested flag in the view model and records an analytics event
     * carrying the current user id.
     */
    private fun onRaiseHandClick(view: View) {
        sessionViewModel.setHandRaiseRequested(false)
        val eventProperties = HashMap<String, Any>()
        eventProperties["student_id"] = sessionViewModel.getDataManager().getUserId()
        AnalyticsManager.trackEvent("live_class_hand_raise", eventProperties, requireContext())
    }

    private fun onChatDisabledClick(view: View?) = showChatDisabledToast()

    /**
     * Wired only for tutors in onViewCreated. It clears the pin in the shared view model and hides
     * the banner locally without waiting for a metadata update.
     */
    private fun onClosePinnedClick(view: View?) {
        sessionViewModel.setPinnedMessage("")
        ViewUtils.gone(chatBinding.containerPinnedChats)
    }

    /**
     * The isAdded check skips the input-mode reset if onChatClosed has already caused the fragment
     * to be detached.
     */
    private fun onBackClick(view: View?) {
        sessionViewModel.onChatClosed("ChatFragment")
        if(isAdded)sessionViewModel.setInputMode(false)
    }

    /**
     * The tag holds the expanded state. It starts as null, which is not true, so the first tap
     * takes the else branch and expands the pin to 4 scrollable lines; the next tap collapses it
     * back to 1 line.
     */
    private fun onReadMoreClick(view: View?) {
        if (chatBinding.tvReadMore.tag == true) {
            chatBinding.tvPinnedMessage.movementMethod = null
            chatBinding.tvPinnedMessage.maxLines = 1
            chatBinding.tvReadMore.text = getString(R.string.live_class_read_more)
            chatBinding.tvReadMore.tag = false
        } else {
            chatBinding.tvPinnedMessage.movementMethod = ScrollingMovementMethod()
            chatBinding.tvPinnedMessage.maxLines = 4
            chatBinding.tvReadMore.text = getString(R.string.live_class_read_less)
            chatBinding.tvReadMore.tag = true
        }
    }

    /**
     * The text is trimmed, so whitespace-only input is never sent. The field is cleared whether or
     * not anything was sent.
     */
    private fun onSendClick(view: View?) {
        val message = chatBinding.messagePanel.etEmoji.text.toString().trim()
        if (message.isNotEmpty()) {
            requireActivity().runOnUiThread {
                sendChatMessage(message)
            }
        }
        chatBinding.messagePanel.etEmoji.setText("")
    }

    /**
     * Forwards the tap to the session's chat event listener with the CHAT source, calls
     * DelayUtils.delay with 100 ms, and then hides the lock prompt.
     */
    private fun onChatLockClick(view: View?) {
        sessionViewModel.getChatEventListener()?.onInteraction(ChatEventListener.Source.CHAT, sessionViewModel.getSessionInfo())
        DelayUtils.delay(requireContext(), 100L)
        sessionViewModel.setChatLockPromptVisible(false)
    }

    /**
     * The adapter shares the view model's message list and gets callbacks to identify the current
     * user, handle chat events and close the option menu. Its blocked list starts empty and is
     * filled later through updateBlockedUsers. The scroll is posted so it runs after the current
     * layout pass has measured the list.
     */
    private fun setupChatList() {
        val layoutManager = LinearLayoutManager(requireActivity())
        chatBinding.rvChat.layoutManager = layoutManager
        val messages = sessionViewModel.getChatMessages()
        val isInstructor = sessionViewModel.isTutor()
        val blockedUsers = ArrayList<String>()
        chatBinding.rvChat.adapter =
            ChatAdapter(
                messages,
                isInstructor,
                blockedUsers,
                childFragmentManager,
                ::isCurrentUserId,
                ::handleChatEvent,
                ::clearChatFlag,
                sessionViewModel.isAntMediaSession()
            )
        chatBinding.rvChat.postDelayed({
            scrollToLatestDelayed()
        }, 0)
    }

    /**
     * Handler for btnScrollDown. It targets the last index of SessionManager's message list, the
     * same count the message observer uses for notifyItemInserted.
     */
    private fun scrollToLatest(view: View?) {
        val index = SessionManager.getInstance().getMessages().size - 1
        chatBinding.rvChat.scrollToPosition(index)
    }

    private fun scrollToLatestDelayed() {
        val index = SessionManager.getInstance().getMessages().size - 1
        chatBinding.rvChat.scrollToPosition(index)
    }

    /**
     * Chooses between two send paths. When isAntMediaSession is true the text goes straight to
     * SessionManager; otherwise a Messages object is built with empty fields apart from the text,
     * the OUTGOING_MESSAGE ordinal and false.
     */
    private fun sendChatMessage(message: String) {
        if (sessionViewModel.isAntMediaSession()) {
            SessionManager.getInstance().sendMessage(message)
        } else {
            // A private-chat session always sends privately. Any other session follows the
            // metadata pc flag, so pc=false in a normal session sends publicly.
            val isPrivateChat = if(sessionViewModel.isPrivateChatSession()) true else sessionViewModel.getSessionMetaData().pc
            MessageSender.send(
                Messages(
                    "",
                    message,
                    "",
                    MessageType.OUTGOING_MESSAGE.ordinal,
                    "",
                    false
                ),
                isPrivateChat,
                sessionViewModel.isTutor()
            )
        }
    }

    private fun showChatDisabledToast() {
        Toast.makeText(
            requireContext(), resources.getString(R.string.chat_disabled),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Passed to ChatAdapter as a callback so actions on list items can close the option menu.
     */
    private fun clearChatFlag() = sessionViewModel.setOptionMenuVisible(false)

    /**
     * Defers applyMetaData to a later message on the main looper instead of running it inside the
     * observer callback.
     */
    private fun postMetaDataToMain(metaData: HMSMetaDataValues) {
        Handler(Looper.getMainLooper()).post {
            applyMetaData(metaData)
        }
    }

    /**
     * Picks one of three layouts. If there are messages, the list is shown. If there are none and
     * the intro has not been shown, the intro is recorded as shown right away, so this case
     * happens only once per stored flag; tutors then get the input panel, and students get the
     * first-use view and the got-it button. Otherwise the plain empty placeholder is shown.
     */
    private fun refreshEmptyState() {
        val messageCount = sessionViewModel.getChatMessages().size
        if (messageCount > 0) {
            ViewUtils.visible(chatBinding.rvChat)
            ViewUtils.gone(chatBinding.llLiveClassEmpty)
            ViewUtils.gone(chatBinding.llLiveClassFirstEmptyCase)
        } else {
            if(!sessionViewModel.getDataManager().isChatIntroShown()) {
                sessionViewModel.getDataManager().setChatIntroShown(true)
                sessionViewModel.setGotItPending(true)
                ViewUtils.gone(chatBinding.rvChat)
                ViewUtils.gone(chatBinding.llLiveClassEmpty)
                if(sessionViewModel.isTutor()){
                    ViewUtils.visible(chatBinding.messagePanel.root)
                    ViewUtils.gone(chatBinding.llLiveClassFirstEmptyCase)
                    ViewUtils.gone(chatBinding.llGotItParent.root)
                }else{
                    ViewUtils.gone(chatBinding.messagePanel.root)
                    ViewUtils.visible(chatBinding.llLiveClassFirstEmptyCase)
                    ViewUtils.visible(chatBinding.llGotItParent.root)
                }
            }else{
                ViewUtils.gone(chatBinding.rvChat)
                ViewUtils.visible(chatBinding.llLiveClassEmpty)
                ViewUtils.gone(chatBinding.llLiveClassFirstEmptyCase)
            }
        }
    }

    /**
     * Only pin and content-update events reach the view model; every other ChatEvent is ignored
     * here.
     */
    private fun handleChatEvent(event: ChatEvent) {
        when (event) {
            is ChatEvent.PinMessage -> {
                sessionViewModel.setPinnedMessage(event.message)
            }
            is ChatEvent.MessageUpdate -> {
                sessionViewModel.updateChatMessage(event.messageId, event.content)
            }
            else -> {
            }
        }
    }

    /**
     * Restores the emoji icon after the popup is dismissed by any means, including outside taps
     * that toggleEmojiKeyboard never sees.
     */
    private fun resetEmojiIcon() {
        chatBinding.messagePanel.ibEmoji.setImageResource(R.drawable.ic_liveclass_emoji_keyboard)
    }

    /**
     * The popup is anchored to the binding root and types into etEmoji, so it must be built after
     * the binding is inflated.
     */
    private fun setupEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(chatBinding.root)
            .setOnEmojiPopupDismissListener {
                resetEmojiIcon()
            }
            .build(chatBinding.messagePanel.etEmoji)
    }

    /**
     * The chat view model is resolved here, before onCreateView binds it into the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chatViewModel = ViewModelProvider(requireActivity()).get(
            ChatViewModel::class.java
        )
    }

    /**
     * The order matters: inflate the binding, register listeners, attach the adapter before
     * observers can call notifyItem*, and build the emoji popup. Then restore any draft and apply
     * the current metadata snapshot at once, before any update arrives.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        chatBinding = DataBindingUtil.inflate(
            inflater, R.layout.chat_fragment, container, false
        )
        chatBinding.setViewModel(chatViewModel)
        chatBinding.lifecycleOwner = this
        setupClickListeners()
        setupChatList()
        observeChatState()
        setupInteractions()
        setupEmojiPopup()
        // Restores text saved by onPause when the view was last destroyed.
        if (SessionManager.getDraftMessage().isNotEmpty()) {
            chatBinding.messagePanel.etEmoji.setText(SessionManager.getDraftMessage())
        }
        applyMetaData(sessionViewModel.getSessionMetaData())
        chatBinding.ivBack.setOnClickListener(::onBackClick)
        observeChatEnabled()
        // When chat is locked, the lock prompt replaces the whole message row, and tapping it goes
        // to onChatLockClick. llChatLock is a nullable binding field, so each use is guarded.
        if(ViewUtils.isFlagSet(sessionViewModel.isChatLocked())){
            val messagePanel = chatBinding.messagePanel
            messagePanel.llChatLock?.let { ViewUtils.visible(it) }
            ViewUtils.gone(messagePanel.llMessageParent)
            messagePanel.llChatLock?.setOnClickListener(::onChatLockClick)
        }
        return chatBinding.root
    }

    /**
     * Every view registered here only closes the option menu in onClick, so tapping anywhere on
     * the chat surface dismisses it.
     */
    private fun setupClickListeners() {
        chatBinding.clHeader.setOnClickListener(this)
        chatBinding.tvOptionMenuName.setOnClickListener(this)
        chatBinding.flFabNCount.setOnClickListener(this)
        chatBinding.llLiveClassFirstEmptyCase.setOnClickListener(this)
        chatBinding.llLiveClassEmpty.setOnClickListener(this)
        chatBinding.rvChat.setOnClickListener(this)
        chatBinding.containerPrivateChatLabel.setOnClickListener(this)
        chatBinding.tvTutorChatLabel.setOnClickListener(this)
        chatBinding.containerPinnedChats.setOnClickListener(this)
        chatBinding.clPinnedChat.setOnClickListener(this)
        chatBinding.llLiveSessionChatParent.setOnClickListener(this)
    }

    /**
     * All listed ids share one action; taps on any other view that uses this listener do nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.clHeader,
            R.id.tvOptionMenuName,
            R.id.flFabNCount,
            R.id.llLiveClassFirstEmptyCase,
            R.id.llLiveClassEmpty,
            R.id.rvChat,
            R.id.containerPrivateChatLabel,
            R.id.tvTutorChatLabel,
            R.id.clPinnedChat,
            R.id.containerPinnedChats,
            R.id.llLiveSessionChatParent -> {
                    sessionViewModel.setOptionMenuVisible(false)
            }
        }
    }

    /**
     * Saves whatever is typed so that a recreated view can restore it in onCreateView.
     */
    override fun onPause() {
        super.onPause()
        SessionManager.setDraftMessage(
            chatBinding.messagePanel.etEmoji.text.toString()
        )
    }

    /**
     * Clears the draft once the fragment itself is destroyed, so the draft survives view
     * recreation but not a new fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        SessionManager.setDraftMessage("")
    }

    /**
     * A null pin leaves the banner unchanged, while a pin with empty text hides it. A time
     * containing "AM" or "PM", such as "10:30 AM", is shown as-is. Any other value, such as
     * "12345", is parsed with toLong and formatted with DateFormatter.TIME_FORMAT.
     */
    private fun applyMetaData(metaData: HMSMetaDataValues) {
        metaData.pin?.let { pin ->
            if (pin.m.isNotEmpty()) {
                chatBinding.setPinnedMessage(pin.m)

                if (pin.t.contains("PM") || pin.t.contains("AM")) {
                    chatBinding.setPinnedTime(pin.t)
                } else {
                    chatBinding.setPinnedTime(
                        DateFormatter.formatTime(pin.t.toLong(), DateFormatter.TIME_FORMAT)
                    )
                }

                ViewUtils.visible(chatBinding.tvTimeStamp)
                ViewUtils.visible(chatBinding.containerPinnedChats)
            } else {
                ViewUtils.gone(chatBinding.containerPinnedChats)
            }
        }

        // The pc flag drives the private-chat label; this path uses the tutor wording.
        if (metaData.pc) {
            sessionViewModel.setPrivateChat(true)
            ViewUtils.visible(chatBinding.containerPrivateChatLabel)
            chatBinding.tvPrivateChatLabel.text = getString(R.string.private_chat_label_text_for_tutor)
        } else {
            sessionViewModel.setPrivateChat(false)
            ViewUtils.gone(chatBinding.containerPrivateChatLabel)
        }

        // Sends the blocked list to the adapter so it can render messages from blocked users.
        metaData.blocked?.let { blockedList ->
            updateBlockedUsers(blockedList)
        }
        // A private-chat session forces the label and the flag back on, overriding a pc=false
        // result from above.
        if (sessionViewModel.isPrivateChatSession()) {
            AppLogger.d("ChatFragment", "observeChangeInSessionMetaDataValues: pcSession true")
            sessionViewModel.setPrivateChat(true)
            ViewUtils.visible(chatBinding.containerPrivateChatLabel)
            chatBinding.tvPrivateChatLabel.text = getString(R.string.private_chat_label_text_for_tutor)
        }
    }

    /**
     * Only tutors get a working close button on the pinned message.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatBinding.tvReadMore.setOnClickListener(::onReadMoreClick)
        if(sessionViewModel.isTutor()){
            ViewUtils.visible(chatBinding.icClosePinnedMessage)
            chatBinding.icClosePinnedMessage.setOnClickListener(::onClosePinnedClick)
        }else{
            ViewUtils.gone(chatBinding.icClosePinnedMessage)
        }

        // If the intro was already shown in an earlier visit, the got-it view must not come back.
        if (sessionViewModel.getDataManager().isChatIntroShown()) {
            sessionViewModel.setGotItPending(false)
        }

        // The metadata observers are registered only when isAntMediaSession is false.
        if (!sessionViewModel.isAntMediaSession()) {
            observeSessionData()
        }

        // Runs after the observers are registered so the first layout reflects the current message
        // count.
        refreshEmptyState()
    }

    /**
     * The stored user id is compared in its string form, so the id from the adapter must use the
     * same representation.
     */
    private fun isCurrentUserId(id: String): Boolean {
        val currentUserId = sessionViewModel.getDataManager().getUserId().toString()
        return id == currentUserId
    }

    /**
     * Registers two metadata observers. Incremental updates are deferred through
     * postMetaDataToMain to applyMetaData. The full metadata stream repeats the pin logic, shows
     * the private label with student wording, broadcasts chat on or off to students over the event
     * bus, applies the blocked state and input lock, and finally sets hand raise from hr.
     */
    private fun observeSessionData() {
        sessionViewModel.getMetaDataUpdates().observe(viewLifecycleOwner) { metaData ->
            postMetaDataToMain(metaData)
        }

        sessionViewModel.getSessionMetaDataLiveData().observe(viewLifecycleOwner) { metaData ->
            metaData?.let {
                it.pin?.let { pin ->
                    if (pin.m.isNotEmpty()) {
                        chatBinding.setPinnedMessage(pin.m)

                        if (pin.t.contains("PM") || pin.t.contains("AM")) {
                            chatBinding.setPinnedTime(pin.t)
                        } else {
                            chatBinding.setPinnedTime(
                                DateFormatter.formatTime(pin.t.toLong(), DateFormatter.TIME_FORMAT)
                            )
                        }

                        ViewUtils.visible(chatBinding.tvTimeStamp)
                        ViewUtils.visible(chatBinding.containerPinnedChats)
                    } else {
                        ViewUtils.gone(chatBinding.containerPinnedChats)
                    }
                }
            }

            // In a private-chat session the label stays on regardless of pc; otherwise it follows
            // pc.
            if (sessionViewModel.isPrivateChatSession()) {
                AppLogger.d("ChatFragment", "observeChangeInSessionMetaDataValues: pcSession true")
                sessionViewModel.setPrivateChat(true)
                ViewUtils.visible(chatBinding.containerPrivateChatLabel)
                chatBinding.tvPrivateChatLabel.text = getString(R.string.private_chat_label_text_for_student)
            } else {
                AppLogger.d("##", "observeChangeInSessionMetaDataValues: pcSession false")
                metaData?.let { value ->
                    if (value.pc) {
                        sessionViewModel.setPrivateChat(true)
                        ViewUtils.visible(chatBinding.containerPrivateChatLabel)
                        chatBinding.tvPrivateChatLabel.text = getString(R.string.private_chat_label_text_for_student)
                    } else {
                        sessionViewModel.setPrivateChat(false)
                        ViewUtils.gone(chatBinding.containerPrivateChatLabel)
                    }
                }
            }


            // Only students get the enabled and disabled events; a tutor's input is never switched
            // off by this flag.
            val isChatEnabled = metaData.chat

            if (!sessionViewModel.isTutor()) {
                if (isChatEnabled) {
                    SessionManager.getInstance().getEventBus().post(ChatEnabledEvent())
                } else {
                    SessionManager.getInstance().getEventBus().post(ChatDisabledEvent())
                }
            }

            // While the lock prompt is visible, return@observe ends this whole callback, so the
            // blocked state and updateHandRaise are both skipped.
            metaData.blocked?.let { blockedList ->
                if(ViewUtils.isTrue(chatBinding.messagePanel.llChatLock?.let { it.visibility == View.VISIBLE }))return@observe
                // A blocked user sees the blocked panel instead of input and loses hand raise. An
                // unblocked user sees either the got-it view or the input panel, depending on
                // whether the intro is still pending.
                if (blockedList.contains(sessionViewModel.getDataManager().getUserId().toString())) {
                    ViewUtils.visible(chatBinding.blockedPanel.root)
                    ViewUtils.gone(chatBinding.messagePanel.root)
                    handRaiseOn = false
                    ViewUtils.gone(chatBinding.llGotItParent.root)
                } else {
                    ViewUtils.gone(chatBinding.blockedPanel.root)
                    if (sessionViewModel.isGotItPending()) {
                        ViewUtils.gone(chatBinding.messagePanel.root)
                        ViewUtils.visible(chatBinding.llGotItParent.root)
                    } else {
                        ViewUtils.visible(chatBinding.messagePanel.root)
                        ViewUtils.gone(chatBinding.llGotItParent.root)
                    }
                    if (sessionViewModel.canRaiseHand()) {
                        handRaiseOn = true
                    }
                }
                // A non-blocked user is passed as true for the empty-text argument, which lets
                // hand raise replace send when the other conditions hold.
                updateSendButton(!blockedList.contains(sessionViewModel.getDataManager().getUserId().toString()))
                // Reapplies the lock after the panels above changed visibility, so a locked
                // student stays disabled.
                if (SessionManager.getInstance().getChatLockedFlag().get()) {
                    setInputLocked(true)
                } else {
                    setInputLocked(false)
                }
                updateBlockedUsers(blockedList)
            }
            updateHandRaise(metaData?.hr ?: false)
        }
    }

    /**
     * Lock changes disable or enable input. Message updates refresh the empty state first. True
     * means a message was appended at the last index; false means one was removed at
     * SessionManager's removed index.
     */
    private fun observeChatState() {
        val session = SessionManager.getInstance()
        session.getChatLockedLiveData().observe(viewLifecycleOwner) { isLocked ->
            if (isAdded) {
                setInputLocked(isLocked)
            }
        }
        session.getMessageUpdates().observe(viewLifecycleOwner) { isMessageReceived ->
            if (isAdded) {
                refreshEmptyState()
            }

            if (isMessageReceived) {
                requireActivity().runOnUiThread {
                    chatBinding.rvChat.adapter?.notifyItemInserted(SessionManager.getInstance().getMessages().size - 1)

                    // With the badge up, the new message only increments the counter. Otherwise
                    // the list smooth-scrolls to the new message, and autoScroll keeps the scroll
                    // listener from showing the button during that scroll.
                    if (badgeVisible) {
                        unreadCount++
                        chatBinding.tvUnreadCount.text = if(unreadCount>99)"99+" else unreadCount.toString()
                        chatBinding.tvUnreadCount.visibility = View.VISIBLE
                    } else {
                        autoScroll = true
                        val count = SessionManager.getInstance().getMessages().size - 1
                        // Guards the empty list, where the last index would be -1.
                        if (count >= 0) {
                            chatBinding.rvChat.smoothScrollToPosition(count)
                        }
                    }
                }
            } else {
                requireActivity().runOnUiThread {
                    chatBinding.rvChat.adapter?.notifyItemRemoved(SessionManager.getInstance().getRemovedIndex())
                }
            }
        }
    }

    /**
     * Wires input-mode styling, hand-raise state, scroll tracking, send-button styling, tap
     * gestures and the tutor label. The accessibility lint warning is suppressed because of the
     * raw touch listener on etEmoji.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupInteractions() {
        chatBinding.messagePanel.ibEmoji.setOnClickListener(::toggleEmojiKeyboard)
        sessionViewModel.getInputModeLiveData().observe(viewLifecycleOwner, { isInputMode ->
            if (isAdded) {
                // Input mode restyles the panel only for students whose chat is not locked.
                if (!sessionViewModel.isTutor() && !SessionManager.getInstance().getChatLockedFlag().get()) {
                    // Entering input mode gives the panel a white background and hides the header
                    // and divider. Leaving it restores the rounded transparent look and shows
                    // send, because updateSendButton(false) always picks send.
                    if (isInputMode) {
                        chatBinding.llLiveSessionChatParent.setBackgroundResource(0)
                        context?.let {
                            chatBinding.llLiveSessionChatParent.setBackgroundColor(
                                ContextCompat.getColor(
                                    it, com.otpless.R.color.white
                                )
                            )
                        }
                        ViewUtils.gone(chatBinding.clHeader)
                        ViewUtils.gone(chatBinding.view3)
                        updateHandRaise(sessionViewModel.getSessionMetaData().hr)
                    } else {
                        chatBinding.llLiveSessionChatParent.setBackgroundColor(Color.TRANSPARENT)
                        chatBinding.llLiveSessionChatParent.setBackgroundResource(R.drawable.less_rounded_corners)
                        ViewUtils.visible(chatBinding.clHeader)
                        ViewUtils.visible(chatBinding.view3)
                        updateSendButton(false)
                    }

                    updateMessagePanelSize(isInputMode)
                }
            }
        })

        // Hand-raise state is observed only when isAntMediaSession is false.
        if(!sessionViewModel.isAntMediaSession()) {
            sessionViewModel.getHandRaiseState().observe(viewLifecycleOwner) { state ->
                handleHandRaiseState(state)
            }
        }
        // When the list rests idle on its last item, the button and badge are hidden and the
        // counters reset. For example, with 10 messages and item 9 fully visible, everything
        // resets. If only item 6 is fully visible and no self-started scroll is running, the
        // button appears and new messages are counted.
        chatBinding.rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                Log.e("ChatFragment", "Current state is: $newState")

                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                layoutManager?.let {
                    val currentPos = it.findLastCompletelyVisibleItemPosition()
                    Log.e("ChatFragment", "Current position is: $currentPos")

                    val totalItems = SessionManager.getInstance().getMessages().size
                    if (totalItems - 1 == currentPos && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        chatBinding.btnScrollDown.visibility = View.GONE
                        chatBinding.tvUnreadCount.visibility = View.GONE
                        badgeVisible = false
                        autoScroll = false
                        unreadCount = 0
                    } else if (currentPos < SessionManager.getInstance().getMessages().size && !autoScroll) {
                        chatBinding.btnScrollDown.visibility = View.VISIBLE
                        badgeVisible = true
                    }
                }
            }
        })

        // Applies the current lock value right away, since the observer in observeChatState only
        // receives values once the view lifecycle has started.
        SessionManager.getInstance().getChatLockedLiveData().value?.let {
            setInputLocked(it)
        }

        /*
         * Listener for etEmoji character sequence change
         * Switches the send icon and text colours between active and disabled
         */
        chatBinding.messagePanel.etEmoji.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Non-empty text switches to the active send icon and dark text. Empty text switches
            // to the disabled icon and grey text.
            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (charSequence!!.length > 0) {
                    chatBinding.messagePanel.ibSend.setImageResource(R.drawable.ic_new_send_active)
                    context?.let {
                        chatBinding.messagePanel.etEmoji.setHintTextColor(
                            ContextCompat.getColor(
                                it, R.color.color_0A1629
                            )
                        )
                        chatBinding.messagePanel.etEmoji.setTextColor(
                            ContextCompat.getColor(
                                it, R.color.color_0A1629
                            )
                        )
                    }
                } else {
                    chatBinding.messagePanel.ibSend.setImageResource(R.drawable.ic_new_send_disabled)
                    context?.let {
                        chatBinding.messagePanel.etEmoji.setHintTextColor(
                            ContextCompat.getColor(
                                it, R.color.colorGray
                            )
                        )
                        chatBinding.messagePanel.etEmoji.setTextColor(
                            ContextCompat.getColor(
                                it, R.color.colorSecondaryText
                            )
                        )
                    }
                }

                // Empty text may hand the slot back to the hand-raise button.
                updateSendButton(charSequence?.isEmpty() == true)

            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        chatBinding.messagePanel.ibSend.setOnClickListener(::onSendClick)

        chatBinding.btnScrollDown.setOnClickListener(::scrollToLatest)

        // Both a double tap and a single tap report the tap to the view model. A single tap by a
        // student with unlocked chat also enters input mode, which expands the panel.
        val gestureDetector = GestureDetector(requireContext(),object : GestureDetector.SimpleOnGestureListener(){
            override fun onDoubleTap(e: MotionEvent): Boolean {
                AppLogger.d("LiveSessionActivity", "onDoubleTap: ${e.action}")
                sessionViewModel.onChatTapped("ChatFragment")
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                sessionViewModel.onChatTapped("ChatFragment")
                if (!sessionViewModel.isTutor() && !SessionManager.getInstance().getChatLockedFlag().get()) {
                    sessionViewModel.setInputMode(true)
                }

                return super.onSingleTapUp(e)
            }
        })

        // The listener returns the detector's result, so any event the detector reports as handled
        // is consumed and not passed on to the EditText.
        chatBinding.messagePanel.etEmoji.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
        }
        // The tutor chat label follows the hidden flag, but only on a tutor's screen.
        sessionViewModel.getTutorLabelHidden().observe(viewLifecycleOwner){
            if(sessionViewModel.isTutor()){
                if(it){
                    ViewUtils.gone(chatBinding.containerTutorChatLabel)
                }else{
                    ViewUtils.visible(chatBinding.containerTutorChatLabel)
                }
            }
        }

        chatBinding.llGotItParent.tvGotItButton.setOnClickListener(::onGotItClick)
        chatBinding.messagePanel.ibHandRaise.setOnClickListener(::onRaiseHandClick)
    }

    /**
     * Outside input mode, a student's first tap only enters input mode and does not open the
     * popup. Otherwise the icon is set to what the button will show after the toggle: the keyboard
     * icon while the popup is open, and the emoji icon once it is closed.
     */
    private fun toggleEmojiKeyboard(view: View) {
        val emojiButton = view as ImageButton
        AppLogger.d("@@", "setUpListeners: ")

        if (sessionViewModel.isInputModeActive() || sessionViewModel.isTutor()) {
            if (emojiPopup.isShowing) {
                emojiButton.setImageResource(R.drawable.ic_liveclass_emoji_keyboard)
            } else {
                emojiButton.setImageResource(R.drawable.ic_keyboard)
            }
            emojiPopup.toggle()
        } else {
            sessionViewModel.setInputMode(true)
        }
    }

    /**
     * Only student input is affected. Locking disables emoji, cursor, soft keyboard and send, and
     * routes taps on the field to the chat-disabled toast. Unlocking does nothing for a blocked
     * user, so that user's input stays as it was.
     */
    private fun setInputLocked(isLocked: Boolean) {
        if (!sessionViewModel.isTutor()) {
            if (isLocked) {
                chatBinding.messagePanel.ibEmoji.isClickable = false
                chatBinding.messagePanel.etEmoji.isClickable = false
                chatBinding.messagePanel.etEmoji.isCursorVisible = false
                chatBinding.messagePanel.etEmoji.showSoftInputOnFocus = false
                chatBinding.messagePanel.ibSend.isEnabled = false
                chatBinding.messagePanel.etEmoji.setOnClickListener(::onChatDisabledClick)
            } else {
                if (!sessionViewModel.isUserBlocked(sessionViewModel.getDataManager().getUserId().toString())) {
                    chatBinding.messagePanel.ibEmoji.isClickable = true
                    chatBinding.messagePanel.etEmoji.isClickable = true
                    chatBinding.messagePanel.etEmoji.isCursorVisible = true
                    chatBinding.messagePanel.etEmoji.showSoftInputOnFocus = true
                    chatBinding.messagePanel.ibSend.isEnabled = true
                    chatBinding.messagePanel.etEmoji.setOnClickListener(null)
                }
            }
        }
    }

    /**
     * The list is passed on only when the attached adapter is a ChatAdapter.
     */
    private fun updateBlockedUsers(blockedList: ArrayList<String>) {
        if (chatBinding.rvChat.adapter != null) {
            if (chatBinding.rvChat.adapter is ChatAdapter) {
                val chatAdapter = (chatBinding.rvChat.adapter as ChatAdapter)
                chatAdapter.setBlockedUsers(blockedList)
            }
        }
    }

    /**
     * While the lock prompt is visible this does nothing. It also skips tutors and blocked
     * students, whose panels are managed by the metadata observer.
     */
    private fun observeChatEnabled() {
        SessionManager.getInstance().getChatEnabledLiveData().observe(viewLifecycleOwner) { isChatEnabled ->
            if(ViewUtils.isTrue(chatBinding.messagePanel.llChatLock?.let { it.visibility == View.VISIBLE }))return@observe
            if (!sessionViewModel.isTutor() && !sessionViewModel.isUserBlocked(sessionViewModel.getDataManager().getUserId().toString())) {
                if (isChatEnabled) {
                    ViewUtils.gone(chatBinding.blockedPanel.root)
                    ViewUtils.visible(chatBinding.messagePanel.root)
                } else {
                    ViewUtils.visible(chatBinding.blockedPanel.root)
                    chatBinding.blockedPanel.tvBlocked.text = getString(R.string.chat_disabled)
                    ViewUtils.gone(chatBinding.messagePanel.root)
                }
            }
        }
    }

    /**
     * Does nothing until chatBinding is initialized. A requested or accepted hand raise gets a
     * zero-padding icon with no background and clears handRaiseIdle. Any other state returns to
     * the idle blue button with 12dp padding, and if metadata hr is off it also disables hand
     * raise and updates the send button.
     */
    private fun handleHandRaiseState(state: ChatEventType) {
        if (::chatBinding.isInitialized) {
            when (state) {
                ChatEventType.HR_REQ -> {
                    setViewPadding(chatBinding.messagePanel.ibHandRaise, DimenUtils.dpToPx(0f))
                    Glide.with(requireContext()).load(R.drawable.ic_new_hand_raise_student_1)
                        .into(chatBinding.messagePanel.ibHandRaise)
                    chatBinding.messagePanel.ibHandRaise.background = null
                    handRaiseIdle = false
                }
                ChatEventType.HR_ACC -> {
                    setViewPadding(chatBinding.messagePanel.ibHandRaise, DimenUtils.dpToPx(0f))
                    chatBinding.messagePanel.ibHandRaise.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_new_hand_raise_cancel
                        )
                    )
                    chatBinding.messagePanel.ibHandRaise.background = null
                    handRaiseIdle = false
                }
                else -> {
                    if (!sessionViewModel.getSessionMetaData().hr) {
                        sessionViewModel.setHandRaiseEnabled(false)
                        handRaiseOn = false
                        updateHandRaise(false)
                    }
                    setViewPadding(chatBinding.messagePanel.ibHandRaise, DimenUtils.dpToPx(12f))
                    chatBinding.messagePanel.ibHandRaise.background =
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.liveclass_bg_rounded_blue
                        )
                    chatBinding.messagePanel.ibHandRaise.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_liveclass_hand_raise
                        )
                    )
                    handRaiseIdle = true
                }
            }
        }
    }

    /**
     * Applies the same value to width and height, keeping the icon square.
     */
    private fun setViewSize(view: View, size: Int) {
        val params = view.layoutParams
        params.height = size
        params.width = size
        view.layoutParams = params
    }

    private fun setViewPadding(view: View, padding: Int) {
        view.setPadding(padding, padding, padding, padding)
    }

    /**
     * Input mode uses 48dp icons, 12dp icon padding, 16dp row padding and 16sp text. The compact
     * mode uses 32dp, 8.5dp, 8dp and 12sp. The hand-raise icon keeps zero padding whenever it is
     * not idle.
     */
    private fun updateMessagePanelSize(isInputMode: Boolean) {
        val iconPadding: Int
        val iconSize: Int
        val messageParentPadding: Int
        val emojiTextSize: Float
        if (isInputMode) {
            messageParentPadding = DimenUtils.dpToPx(16f)
            iconSize = DimenUtils.dpToPx(48f)
            iconPadding = DimenUtils.dpToPx(12f)
            emojiTextSize = 16f
        } else {
            messageParentPadding = DimenUtils.dpToPx(8f)
            iconSize = DimenUtils.dpToPx(32f)
            iconPadding = DimenUtils.dpToPx(8.5f)
            emojiTextSize = 12f
        }
        setViewSize(chatBinding.messagePanel.ibEmoji, iconSize)
        setViewSize(chatBinding.messagePanel.ibSend, iconSize)
        setViewSize(chatBinding.messagePanel.ibHandRaise, iconSize)
        setViewPadding(chatBinding.messagePanel.llMessageParent, messageParentPadding)
        setViewPadding(chatBinding.messagePanel.ibEmoji, iconPadding)
        if (handRaiseIdle) {
            setViewPadding(chatBinding.messagePanel.ibHandRaise, iconPadding)
        } else {
            setViewPadding(chatBinding.messagePanel.ibHandRaise, DimenUtils.dpToPx(0f))
        }
        chatBinding.messagePanel.etEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, emojiTextSize)
    }

    /**
     * Hand raise replaces send only when all of these hold: handRaiseOn, input mode active, empty
     * field text, an isEtEmpty of true, and canRaiseHand. For example, typing one character makes
     * the text check fail and brings send back; in every other case send is visible.
     */
    private fun updateSendButton(isEtEmpty: Boolean) {
        if (handRaiseOn && sessionViewModel.isInputModeActive()) {
            if (chatBinding.messagePanel.etEmoji.text.toString()
                    .isEmpty() && isEtEmpty && sessionViewModel.canRaiseHand()
            ) {
                ViewUtils.gone(chatBinding.messagePanel.ibSend)
                ViewUtils.visible(chatBinding.messagePanel.ibHandRaise)
            } else {
                ViewUtils.visible(chatBinding.messagePanel.ibSend)
                ViewUtils.gone(chatBinding.messagePanel.ibHandRaise)
            }
        } else {
            ViewUtils.visible(chatBinding.messagePanel.ibSend)
            ViewUtils.gone(chatBinding.messagePanel.ibHandRaise)
        }
    }

    /**
     * The field becomes true whenever the view model reports hand raise on, otherwise it takes the
     * argument. The following check reads the parameter, not the field: a false argument with the
     * view model on sets the field to true and passes true to updateSendButton.
     */
    private fun updateHandRaise(handRaiseOn: Boolean) {
        this.handRaiseOn = if (sessionViewModel.isHandRaiseOn()) true else handRaiseOn
        if (handRaiseOn) {
            updateSendButton(true)
        } else {
            updateSendButton(sessionViewModel.isHandRaiseOn())
        }
    }

    /**
     * Creates the fragment with no arguments; all of its state comes from the shared view models
     * and SessionManager.
     */
    companion object {
        fun newInstance(): ChatFragment = ChatFragment()
    }
}
