/*
 * Drives the chat panel through Robolectric. Each test starts LiveSessionActivity from the
 * package's launch intent with a SessionInfo extra and lets the main looper run. It then feeds
 * data in at SessionManager and SessionViewModel and checks the views on the fragment's
 * ChatFragmentBinding. The @Before step resets the static singletons and stores user id 7, so
 * tests do not depend on their order, and 7 is the id the blocked and analytics checks expect.
 * Steps that post LiveData or layout work are mostly followed by idle() before asserting.
 */
package app.ui.chat

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.live.LiveSessionActivity
import co.classplus.app.data.model.antmedia.Messages
import co.classplus.app.data.model.hms.HMSMetaDataValues
import co.classplus.app.data.model.hms.HMSPinnedMessage
import co.hodor.fyhld.R
import com.vanniktech.emoji.EmojiPopup
import data.DataManager
import databinding.ChatFragmentBinding
import interaction.ChatEventType
import model.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import viewmodel.SessionViewModel

/**
 * The chat panel's behaviour, each part through LiveSessionActivity as the launcher starts it,
 * with the live session's data handed in at its entry points.
 */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    /**
     * Getters, not stored values: session calls getInstance each time, so after the reset in
     * signIn it reaches the fresh instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager.getInstance()
    private lateinit var activity: LiveSessionActivity
    private lateinit var vm: SessionViewModel
    private lateinit var binding: ChatFragmentBinding

    @Before
    fun signIn() {
        // A fresh session for each test (and view models made for this test's application), and the
        // user id that sign-in would have written.
        SessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Clears the factory's cached static instance, which keeps the Application it was built
        // with; getDeclaredField throws if the field name does not match.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The draft lives on the companion, so resetting the instance leaves it in place.
        SessionManager.setDraftMessage("")
        // commit writes synchronously, so the id is stored before any activity reads it; 7 is the
        // id later put in the blocked list and found in the analytics log.
        app.getSharedPreferences(DataManager.PREFS_NAME, 0).edit().putInt(DataManager.PREF_KEY_USER_ID, 7).commit()
    }

    /** Starts the app as the launcher would, for this session; introShown null keeps the stored flag. */
    private fun open(info: SessionInfo = SessionInfo(), introShown: Boolean? = true) {
        introShown?.let {
            // Stored synchronously, before the activity is built.
            app.getSharedPreferences(DataManager.PREFS_NAME, 0).edit().putBoolean(DataManager.PREF_KEY_CHAT_INTRO_SHOWN, it).commit()
        }
        // The !! fails if the package declares no launcher activity; the SessionInfo rides along
        // as a Serializable extra.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(LiveSessionActivity.EXTRA_SESSION_INFO, info)
        // setup drives the activity through create, start and resume and makes it visible; idle
        // then runs anything still posted on the main looper.
        activity = Robolectric.buildActivity(LiveSessionActivity::class.java, intent).setup().get()
        idle()
        // ViewModelProvider on the same activity returns the instance that onCreate created, so vm
        // shares state with the panel.
        vm = ViewModelProvider(activity).get(SessionViewModel::class.java)
        // Each open replaces activity, vm and binding, so assertions after a second open see the
        // new screen only.
        binding = fragment()!!.chatBinding
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentByTag("ChatFragment") as ChatFragment?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks only the view's own visibility, not that of its parents.
     */
    private fun shown(view: View) = view.visibility == View.VISIBLE

    /**
     * The resource id Robolectric recorded when the drawable was loaded.
     */
    private fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * setText fires the field's text watchers as typing would.
     */
    private fun type(text: String) = binding.messagePanel.etEmoji.setText(text)

    private fun send(text: String) {
        type(text)
        binding.messagePanel.ibSend.performClick()
        idle()
    }

    /**
     * Sends a down and an up 50 ms apart at one point. The caller chooses the start time, so two
     * taps can be placed close enough to count as a double tap.
     */
    private fun tap(view: View, downTime: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /**
     * Only rows that are laid out have a holder; an off-screen or removed position makes !! throw.
     */
    private fun row(position: Int): View = binding.rvChat.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(row: View, id: Int = R.id.tvMessage) = row.findViewById<TextView>(id).text.toString()

    private fun rowOption(position: Int, option: Int) {
        // The long-press opens the adapter's option dialog, which only a tutor outside AntMedia
        // gets; option 0 pins, and any other option deletes.
        row(position).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        idle()
    }

    @Test
    fun opensWithTheIntroOnceForAStudentAndTheInputForATutor() {
        // A student who has not seen the intro gets the Got it panel and the first-empty
        // placeholder instead of the input.
        open(introShown = false)
        assertTrue(shown(binding.llGotItParent.root) && shown(binding.llLiveClassFirstEmptyCase))
        assertFalse(shown(binding.messagePanel.root))
        // Null keeps the flag the previous open left, and the intro does not show again, so
        // showing it once stored it as shown.
        open(introShown = null)
        assertTrue(shown(binding.llLiveClassEmpty) && shown(binding.messagePanel.root))
        assertFalse(shown(binding.llGotItParent.root) || shown(binding.llLiveClassFirstEmptyCase))
        // A tutor skips the intro even with the flag unset.
        open(SessionInfo(isTutor = true), introShown = false)
        assertTrue(shown(binding.messagePanel.root))
        assertFalse(shown(binding.llGotItParent.root) || shown(binding.llLiveClassFirstEmptyCase))
    }

    @Test
    fun gotItShowsTheInputAndTheEmptyPlaceholderUnlessMessagesArrived() {
        open(introShown = false)
        binding.llGotItParent.tvGotItButton.performClick()
        assertTrue(shown(binding.messagePanel.root) && shown(binding.llLiveClassEmpty))
        assertFalse(shown(binding.llGotItParent.root) || shown(binding.llLiveClassFirstEmptyCase))
        // Second run: a message arrives before Got it is tapped, so the empty placeholder stays
        // hidden.
        open(introShown = false)
        session.addMessage(Messages("1", "hi", "Ann"))
        idle()
        binding.llGotItParent.tvGotItButton.performClick()
        assertTrue(shown(binding.messagePanel.root))
        assertFalse(shown(binding.llLiveClassEmpty))
    }

    @Test
    fun sendShowsTheMessageAndClearsTheFieldButSendsNoBlankText() {
        open()
        send("hello")
        // The sent text reaches SessionManager's list, the field empties, and row 0 shows the
        // text.
        assertEquals(listOf("hello"), session.getMessages().map { it.message })
        assertEquals("", binding.messagePanel.etEmoji.text.toString())
        assertEquals("hello", text(row(0)))
        // Whitespace only: nothing is added, yet the field is still cleared.
        send("   ")
        assertEquals(1, session.getMessages().size)
        assertEquals("", binding.messagePanel.etEmoji.text.toString())
    }

    @Test
    fun sendInAnAntMediaSessionShowsTheMessage() {
        open(SessionInfo(isAntMediaSession = true))
        send("hi")
        assertEquals(listOf("hi"), session.getMessages().map { it.message })
        assertEquals(1, binding.rvChat.adapter!!.itemCount)
    }

    @Test
    fun receivedMessagesFollowTheNewestCountUnreadWhenScrolledAwayAndLeaveWhenRemoved() {
        open()
        val inserted = ArrayList<Int>()
        // Records the start position of each insert notification, to show that each arrival is
        // appended.
        binding.rvChat.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted.add(positionStart)
            }
        })
        repeat(30) { session.addMessage(Messages("$it", "m$it", "Ann")); idle() }
        // With an idle after each add, there are thirty separate inserts at positions 0 to 29.
        assertEquals((0 until 30).toList(), inserted)
        // Two seconds of looper time let the scroll to the newest row settle before positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val layoutManager = binding.rvChat.layoutManager as LinearLayoutManager
        assertEquals(29, layoutManager.findLastVisibleItemPosition())
        binding.rvChat.smoothScrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // Away from the newest row, the scroll-down button appears.
        assertTrue(shown(binding.btnScrollDown))
        repeat(100) { session.addMessage(Messages("n$it", "n$it", "Ann")) }
        idle()
        // A hundred arrivals while scrolled up exceed 99, so the count reads "99+".
        assertEquals("99+", binding.tvUnreadCount.text.toString())
        binding.btnScrollDown.performClick()
        idle()
        // Tapping the button scrolls to the newest row: 30 plus 100 messages put it at position
        // 129.
        assertEquals(129, layoutManager.findLastVisibleItemPosition())
        session.removeMessage(129)
        idle()
        assertNull(binding.rvChat.findViewHolderForAdapterPosition(129))
        // The second batch starts with n0 at position 30, so once n99 is removed, n98 is last, at
        // 128.
        assertEquals("n98", text(row(128)))
    }

    /**
     * Detaching and reattaching destroys and rebuilds the fragment's view while the fragment
     * itself lives on; commitNow applies each step at once.
     */
    private fun recreateView() {
        val fragmentManager = activity.supportFragmentManager
        fragmentManager.beginTransaction().detach(fragment()!!).commitNow()
        fragmentManager.beginTransaction().attach(fragment()!!).commitNow()
        idle()
        binding = fragment()!!.chatBinding
    }

    @Test
    fun draftComesBackWithTheRecreatedViewUntilTheChatIsDestroyed() {
        open()
        type("half a thought")
        recreateView()
        assertEquals("half a thought", binding.messagePanel.etEmoji.text.toString())
        send("half a thought")
        recreateView()
        // After sending, the draft is empty, so the rebuilt field is blank.
        assertEquals("", binding.messagePanel.etEmoji.text.toString())
        type("later")
        activity.supportFragmentManager.beginTransaction().remove(fragment()!!).commitNow()
        // Removing the fragment destroys it, and the stored draft is cleared even though "later"
        // was typed.
        assertEquals("", SessionManager.getDraftMessage())
    }

    @Test
    fun pinnedMessageShowsItsTimeTogglesReadMoreAndATutorClosesIt() {
        open(SessionInfo(isTutor = true))
        // A preformatted time string is shown exactly as given.
        vm.setSessionMetaData(HMSMetaDataValues(pin = HMSPinnedMessage("Chapter 4 tonight", "10:30 AM")))
        idle()
        assertTrue(shown(binding.containerPinnedChats))
        assertEquals("Chapter 4 tonight", binding.tvPinnedMessage.text.toString())
        assertEquals("10:30 AM", binding.tvTimeStamp.text.toString())
        vm.setSessionMetaData(HMSMetaDataValues(pin = HMSPinnedMessage("Chapter 5", "1700000000000")))
        idle()
        // A time made only of digits is read as epoch millis and formatted as 12-hour time; the
        // regex accepts any hour, since the time zone decides it.
        assertTrue(binding.tvTimeStamp.text.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        binding.tvReadMore.performClick()
        // Read more expands the text to four lines and relabels the button; a second tap restores
        // one line.
        assertEquals(4, binding.tvPinnedMessage.maxLines)
        assertEquals("Read less", binding.tvReadMore.text.toString())
        binding.tvReadMore.performClick()
        assertEquals(1, binding.tvPinnedMessage.maxLines)
        assertEquals("Read more", binding.tvReadMore.text.toString())
        binding.icClosePinnedMessage.performClick()
        idle()
        assertFalse(shown(binding.containerPinnedChats))
        // Closing unpins by setting an empty text; pin itself stays non-null.
        assertEquals("", vm.getSessionMetaData().pin!!.m)
    }

    @Test
    fun aTutorPinsAndDeletesAMessageFromTheList() {
        open(SessionInfo(isTutor = true))
        session.addMessage(Messages("1", "Read page 12", "Ann", userId = "9"))
        session.addMessage(Messages("2", "spam", "Bob", userId = "8"))
        idle()
        // Option 0 on row 0 pins its text, which then fills the banner.
        rowOption(0, 0)
        assertTrue(shown(binding.containerPinnedChats))
        assertEquals("Read page 12", binding.tvPinnedMessage.text.toString())
        // Option 1 on row 1 rewrites that message in the session list and in its row, keeping the
        // sender's name.
        rowOption(1, 1)
        assertEquals("This message was deleted", session.getMessages()[1].message)
        assertEquals("This message was deleted", text(row(1)))
        assertEquals("Bob", text(row(1), R.id.tvName))
    }

    @Test
    fun privateChatLabelFollowsMetadataAndThePrivateChatSession() {
        open()
        assertFalse(shown(binding.containerPrivateChatLabel))
        vm.setSessionMetaData(HMSMetaDataValues(pc = true))
        idle()
        assertTrue(shown(binding.containerPrivateChatLabel))
        // A student sees the student wording of the label.
        assertEquals(activity.getString(R.string.private_chat_label_text_for_student), binding.tvPrivateChatLabel.text.toString())
        vm.setSessionMetaData(HMSMetaDataValues(pc = false))
        idle()
        assertFalse(shown(binding.containerPrivateChatLabel))
        open(SessionInfo(isPrivateChatSession = true))
        // A private-chat session shows the label without any pc flag.
        assertTrue(shown(binding.containerPrivateChatLabel))
    }

    @Test
    fun aBlockedUserSeesTheBlockedPanelAndBlockedSendersLookBlocked() {
        open()
        session.addMessage(Messages("1", "hi", "Ann", userId = "9"))
        session.addMessage(Messages("2", "hey", "Bob", userId = "8"))
        vm.setSessionMetaData(HMSMetaDataValues(blocked = arrayListOf("9")))
        idle()
        assertTrue(shown(binding.messagePanel.root))
        // Only rows of blocked senders dim; the viewer, 7, is not yet blocked, so the input stays.
        assertEquals(0.4f, row(0).alpha)
        assertEquals(1f, row(1).alpha)
        vm.setSessionMetaData(HMSMetaDataValues(blocked = arrayListOf("9", "7")))
        idle()
        // Adding 7, the signed-in id, swaps the input for the blocked panel.
        assertTrue(shown(binding.blockedPanel.root))
        assertFalse(shown(binding.messagePanel.root))
    }

    @Test
    fun chatSwitchedOffByMetadataShowsTheDisabledPanelToAStudent() {
        open()
        vm.setSessionMetaData(HMSMetaDataValues(chat = false))
        idle()
        // chat=false reaches SessionManager's chat-enabled LiveData as well as the panel.
        assertEquals(false, session.getChatEnabledLiveData().value)
        assertTrue(shown(binding.blockedPanel.root))
        assertEquals("Chat has been disabled by the tutor", binding.blockedPanel.tvBlocked.text.toString())
        assertFalse(shown(binding.messagePanel.root))
        vm.setSessionMetaData(HMSMetaDataValues(chat = true))
        idle()
        assertTrue(shown(binding.messagePanel.root))
        assertFalse(shown(binding.blockedPanel.root))
    }

    @Test
    fun chatLockedByTheTutorDisablesTheInputAndToastsOnATap() {
        open()
        // A lock set on SessionManager disables send, and a tap on the field explains why in a
        // toast; unlocking enables send again.
        session.setChatLocked(true)
        idle()
        assertFalse(binding.messagePanel.ibSend.isEnabled)
        binding.messagePanel.etEmoji.performClick()
        assertEquals("Chat has been disabled by the tutor", ShadowToast.getTextOfLatestToast())
        session.setChatLocked(false)
        idle()
        assertTrue(binding.messagePanel.ibSend.isEnabled)
    }

    @Test
    fun lockOverlayAsksTheHostWhichAnswersUnpaidAndTheChatStaysLocked() {
        // chatLocked 1 shows the lock overlay instead of the input row.
        open(SessionInfo(chatLocked = 1))
        val lock = binding.messagePanel.llChatLock!!
        assertTrue(shown(lock))
        assertFalse(shown(binding.messagePanel.llMessageParent))
        // The tap reaches the host's onInteraction, which shows a toast and leaves the lock shown
        // and the prompt hidden.
        lock.performClick()
        idle()
        assertEquals("Chat is locked", ShadowToast.getTextOfLatestToast())
        assertEquals(false, vm.chatLockPromptVisible.value)
        assertTrue(shown(lock))
    }

    @Test
    fun aTapEntersInputModeBackLeavesItAndClosesTheChatAndADoubleTapIsReported() {
        open()
        // The send button's compact height, read before input mode so it can be compared
        // afterwards.
        val compactSize = binding.messagePanel.ibSend.layoutParams.height
        val now = SystemClock.uptimeMillis()
        tap(binding.messagePanel.etEmoji, now)
        idle()
        // One tap enters input mode: the header and view3 hide, the background turns white, and
        // send grows.
        assertTrue(vm.isInputModeActive())
        assertFalse(shown(binding.clHeader) || shown(binding.view3))
        assertEquals(activity.getColor(R.color.white), (binding.llLiveSessionChatParent.background as android.graphics.drawable.ColorDrawable).color)
        assertTrue(binding.messagePanel.ibSend.layoutParams.height > compactSize)
        // Two more taps 150 ms apart, within the platform's double-tap timeout, make a double tap.
        tap(binding.messagePanel.etEmoji, now + 1000)
        tap(binding.messagePanel.etEmoji, now + 1150)
        idle()
        // The host hears of each single tap and of the double tap.
        val logs = ShadowLog.getLogsForTag("LiveSessionActivity").map { it.msg }
        assertEquals(3, logs.count { it == "onChatTapped: ChatFragment" })
        assertEquals(1, logs.count { it.startsWith("onDoubleTap") })
        // Back leaves input mode and asks the host to close the panel, which removes the fragment
        // by its tag.
        binding.ivBack.performClick()
        idle()
        assertFalse(vm.isInputModeActive())
        assertNull(fragment())
    }

    @Test
    fun emojiButtonTogglesThePopupAndItsIconButAStudentsFirstTapOnlyEntersInputMode() {
        open()
        // A student's first emoji tap only enters input mode, and the icon stays the emoji one.
        binding.messagePanel.ibEmoji.performClick()
        idle()
        assertTrue(vm.isInputModeActive())
        assertEquals(R.drawable.ic_liveclass_emoji_keyboard, resId(binding.messagePanel.ibEmoji))
        open(SessionInfo(isTutor = true))
        // The popup is a private field of the fragment, so it is read by reflection.
        val popup = ChatFragment::class.java.getDeclaredField("emojiPopup").apply { isAccessible = true }.get(fragment()) as EmojiPopup
        binding.messagePanel.ibEmoji.performClick()
        // The input method never answers here: answer for it, as it would once the keyboard is up.
        popup.onReceiveResult(InputMethodManager.RESULT_UNCHANGED_SHOWN, null)
        idle()
        // Once the keyboard's answer is in, the popup shows and the icon turns to a keyboard; a
        // second tap closes it and restores the emoji icon.
        assertTrue(popup.isShowing)
        assertEquals(R.drawable.ic_keyboard, resId(binding.messagePanel.ibEmoji))
        binding.messagePanel.ibEmoji.performClick()
        idle()
        assertFalse(popup.isShowing)
        assertEquals(R.drawable.ic_liveclass_emoji_keyboard, resId(binding.messagePanel.ibEmoji))
    }

    @Test
    fun sendIconAndTextColourFollowTheField() {
        open()
        type("a")
        // Any text activates the send icon and darkens the text; empty text reverts both.
        assertEquals(R.drawable.ic_new_send_active, resId(binding.messagePanel.ibSend))
        assertEquals(activity.getColor(R.color.color_0A1629), binding.messagePanel.etEmoji.currentTextColor)
        type("")
        assertEquals(R.drawable.ic_new_send_disabled, resId(binding.messagePanel.ibSend))
        assertEquals(activity.getColor(R.color.colorSecondaryText), binding.messagePanel.etEmoji.currentTextColor)
    }

    @Test
    fun handRaiseIsOfferedRaisedAcceptedLoweredAndSwitchedOff() {
        open()
        // Input mode is set first; then hr shows the hand button in place of send.
        vm.setInputMode(true)
        idle()
        vm.setSessionMetaData(HMSMetaDataValues(hr = true))
        idle()
        val hand = binding.messagePanel.ibHandRaise
        assertTrue(shown(hand))
        assertFalse(shown(binding.messagePanel.ibSend))
        hand.performClick()
        // The analytics line carries the signed-in id, 7, as student_id.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").any { it.msg == "live_class_hand_raise {student_id=7}" })
        assertEquals(ChatEventType.HR_REQ, vm.getHandRaiseState().value)
        // Glide loads the requested-hand icon off the main thread.
        for (i in 0 until 50) {
            idle()
            if (hand.drawable != null && hand.background == null) break
            Thread.sleep(20)
        }
        // After up to 50 polls 20 ms apart, the requested look is a drawable with no background.
        assertNotNull(hand.drawable)
        assertNull(hand.background)
        // Accepted shows the cancel icon; a tap then lowers the hand to idle and brings back the
        // raise icon, its padding and its background.
        vm.setHandRaiseState(ChatEventType.HR_ACC)
        assertEquals(R.drawable.ic_new_hand_raise_cancel, resId(hand))
        hand.performClick()
        assertEquals(ChatEventType.HR_IDLE, vm.getHandRaiseState().value)
        assertEquals(R.drawable.ic_liveclass_hand_raise, resId(hand))
        assertTrue(hand.paddingTop > 0 && hand.background != null)
        // Turning hr off and resetting the state to idle hides the hand and brings send back.
        vm.setSessionMetaData(HMSMetaDataValues(hr = false))
        vm.setHandRaiseState(ChatEventType.HR_IDLE)
        idle()
        assertFalse(vm.isHandRaiseOn())
        assertTrue(shown(binding.messagePanel.ibSend))
        assertFalse(shown(hand))
    }

    @Test
    fun tapsOnTheListedSurfacesAndOnARowCloseTheOptionMenu() {
        open()
        session.addMessage(Messages("1", "hi", "Ann"))
        idle()
        // The menu is shown again before each surface is clicked, so every click is checked on its
        // own.
        for (surface in listOf(binding.clHeader, binding.tvOptionMenuName, binding.flFabNCount, binding.llLiveClassFirstEmptyCase, binding.llLiveClassEmpty,
            binding.rvChat, binding.containerPrivateChatLabel, binding.tvTutorChatLabel, binding.clPinnedChat, binding.containerPinnedChats, binding.llLiveSessionChatParent, row(0))) {
            vm.setOptionMenuVisible(true)
            surface.performClick()
            assertEquals(false, vm.optionMenuVisible.value)
        }
    }

    @Test
    fun aTutorSeesTheTutorLabelUnlessTheHostHidesIt() {
        open()
        // A student never sees the tutor label.
        assertFalse(shown(binding.containerTutorChatLabel))
        open(SessionInfo(isTutor = true))
        assertTrue(shown(binding.containerTutorChatLabel))
        // LiveData notifies the active observer at once, so the label hides without an idle.
        vm.getTutorLabelHidden().value = true
        assertFalse(shown(binding.containerTutorChatLabel))
    }
}
