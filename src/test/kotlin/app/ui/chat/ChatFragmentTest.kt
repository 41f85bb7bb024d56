package app.ui.chat

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
 * The chat panel's jobs, each through LiveSessionActivity as the launcher starts it, with the live
 * session's data handed in at its entry points.
 */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager.getInstance()
    private lateinit var activity: LiveSessionActivity
    private lateinit var vm: SessionViewModel
    private lateinit var b: ChatFragmentBinding

    @Before
    fun signIn() {
        // A fresh session for each test (and view models made for this test's application), and the
        // user id that sign-in would have written.
        SessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        SessionManager.setDraftMessage("")
        app.getSharedPreferences(DataManager.PREFS_NAME, 0).edit().putInt(DataManager.PREF_KEY_USER_ID, 7).commit()
    }

    private fun open(info: SessionInfo = SessionInfo(), introShown: Boolean = true) {
        app.getSharedPreferences(DataManager.PREFS_NAME, 0).edit()
            .putBoolean(DataManager.PREF_KEY_CHAT_INTRO_SHOWN, introShown).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(LiveSessionActivity.EXTRA_SESSION_INFO, info)
        activity = Robolectric.buildActivity(LiveSessionActivity::class.java, intent).setup().get()
        idle()
        vm = ViewModelProvider(activity).get(SessionViewModel::class.java)
        b = fragment()!!.chatBinding
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentByTag("ChatFragment") as ChatFragment?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(view: View) = view.visibility == View.VISIBLE

    private fun resId(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun type(text: String) = b.messagePanel.etEmoji.setText(text)

    private fun send(text: String) {
        type(text)
        b.messagePanel.ibSend.performClick()
        idle()
    }

    private fun tap(view: View, downTime: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun row(position: Int): View = b.rvChat.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(row: View, id: Int = R.id.tvMessage) = row.findViewById<TextView>(id).text.toString()

    private fun rowOption(position: Int, option: Int) {
        row(position).performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        idle()
    }

    @Test
    fun opensWithTheIntroOnceForAStudentAndTheInputForATutor() {
        open(introShown = false)
        assertTrue(shown(b.llGotItParent.root) && shown(b.llLiveClassFirstEmptyCase))
        assertFalse(shown(b.messagePanel.root))
        open()
        assertTrue(shown(b.llLiveClassEmpty) && shown(b.messagePanel.root))
        assertFalse(shown(b.llGotItParent.root) || shown(b.llLiveClassFirstEmptyCase))
        open(SessionInfo(isTutor = true), introShown = false)
        assertTrue(shown(b.messagePanel.root))
        assertFalse(shown(b.llGotItParent.root) || shown(b.llLiveClassFirstEmptyCase))
    }

    @Test
    fun gotItShowsTheInputAndTheEmptyPlaceholderUnlessMessagesArrived() {
        open(introShown = false)
        b.llGotItParent.tvGotItButton.performClick()
        assertTrue(shown(b.messagePanel.root) && shown(b.llLiveClassEmpty))
        assertFalse(shown(b.llGotItParent.root) || shown(b.llLiveClassFirstEmptyCase))
        open(introShown = false)
        session.addMessage(Messages("1", "hi", "Ann"))
        idle()
        b.llGotItParent.tvGotItButton.performClick()
        assertTrue(shown(b.messagePanel.root))
        assertFalse(shown(b.llLiveClassEmpty))
    }

    @Test
    fun sendShowsTheMessageAndClearsTheFieldButSendsNoBlankText() {
        open()
        send("hello")
        assertEquals(listOf("hello"), session.getMessages().map { it.message })
        assertEquals("", b.messagePanel.etEmoji.text.toString())
        assertEquals("hello", text(row(0)))
        send("   ")
        assertEquals(1, session.getMessages().size)
        assertEquals("", b.messagePanel.etEmoji.text.toString())
    }

    @Test
    fun sendInAnAntMediaSessionShowsTheMessage() {
        open(SessionInfo(isAntMediaSession = true))
        send("hi")
        assertEquals(listOf("hi"), session.getMessages().map { it.message })
        assertEquals(1, b.rvChat.adapter!!.itemCount)
    }

    @Test
    fun receivedMessagesFollowTheNewestCountUnreadWhenScrolledAwayAndLeaveWhenRemoved() {
        open()
        val inserted = ArrayList<Int>()
        b.rvChat.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted.add(positionStart)
            }
        })
        repeat(30) { session.addMessage(Messages("$it", "m$it", "Ann")); idle() }
        assertEquals((0 until 30).toList(), inserted)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val layoutManager = b.rvChat.layoutManager as LinearLayoutManager
        assertEquals(29, layoutManager.findLastVisibleItemPosition())
        b.rvChat.smoothScrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(shown(b.btnScrollDown))
        repeat(100) { session.addMessage(Messages("n$it", "n$it", "Ann")) }
        idle()
        assertEquals("99+", b.tvUnreadCount.text.toString())
        b.btnScrollDown.performClick()
        idle()
        assertEquals(129, layoutManager.findLastVisibleItemPosition())
        session.removeMessage(129)
        idle()
        assertNull(b.rvChat.findViewHolderForAdapterPosition(129))
        assertEquals("n98", text(row(128)))
    }

    private fun recreateView() {
        val fragmentManager = activity.supportFragmentManager
        fragmentManager.beginTransaction().detach(fragment()!!).commitNow()
        fragmentManager.beginTransaction().attach(fragment()!!).commitNow()
        idle()
        b = fragment()!!.chatBinding
    }

    @Test
    fun draftComesBackWithTheRecreatedViewUntilTheChatIsDestroyed() {
        open()
        type("half a thought")
        recreateView()
        assertEquals("half a thought", b.messagePanel.etEmoji.text.toString())
        send("half a thought")
        recreateView()
        assertEquals("", b.messagePanel.etEmoji.text.toString())
        type("later")
        activity.supportFragmentManager.beginTransaction().remove(fragment()!!).commitNow()
        assertEquals("", SessionManager.getDraftMessage())
    }

    @Test
    fun pinnedMessageShowsItsTimeTogglesReadMoreAndATutorClosesIt() {
        open(SessionInfo(isTutor = true))
        vm.setSessionMetaData(HMSMetaDataValues(pin = HMSPinnedMessage("Chapter 4 tonight", "10:30 AM")))
        idle()
        assertTrue(shown(b.containerPinnedChats))
        assertEquals("Chapter 4 tonight", b.tvPinnedMessage.text.toString())
        assertEquals("10:30 AM", b.tvTimeStamp.text.toString())
        vm.setSessionMetaData(HMSMetaDataValues(pin = HMSPinnedMessage("Chapter 5", "1700000000000")))
        idle()
        assertTrue(b.tvTimeStamp.text.matches(Regex("\\d\\d:\\d\\d [AP]M")))
        b.tvReadMore.performClick()
        assertEquals(4, b.tvPinnedMessage.maxLines)
        assertEquals("Read less", b.tvReadMore.text.toString())
        b.tvReadMore.performClick()
        assertEquals(1, b.tvPinnedMessage.maxLines)
        assertEquals("Read more", b.tvReadMore.text.toString())
        b.icClosePinnedMessage.performClick()
        idle()
        assertFalse(shown(b.containerPinnedChats))
        assertEquals("", vm.getSessionMetaData().pin!!.m)
    }

    @Test
    fun aTutorPinsAndDeletesAMessageFromTheList() {
        open(SessionInfo(isTutor = true))
        session.addMessage(Messages("1", "Read page 12", "Ann", userId = "9"))
        session.addMessage(Messages("2", "spam", "Bob", userId = "8"))
        idle()
        rowOption(0, 0)
        assertTrue(shown(b.containerPinnedChats))
        assertEquals("Read page 12", b.tvPinnedMessage.text.toString())
        rowOption(1, 1)
        assertEquals("This message was deleted", session.getMessages()[1].message)
        assertEquals("This message was deleted", text(row(1)))
        assertEquals("Bob", text(row(1), R.id.tvName))
    }

    @Test
    fun privateChatLabelFollowsMetadataAndThePrivateChatSession() {
        open()
        assertFalse(shown(b.containerPrivateChatLabel))
        vm.setSessionMetaData(HMSMetaDataValues(pc = true))
        idle()
        assertTrue(shown(b.containerPrivateChatLabel))
        assertEquals(activity.getString(R.string.private_chat_label_text_for_student), b.tvPrivateChatLabel.text.toString())
        vm.setSessionMetaData(HMSMetaDataValues(pc = false))
        idle()
        assertFalse(shown(b.containerPrivateChatLabel))
        open(SessionInfo(isPrivateChatSession = true))
        assertTrue(shown(b.containerPrivateChatLabel))
    }

    @Test
    fun aBlockedUserSeesTheBlockedPanelAndBlockedSendersLookBlocked() {
        open()
        session.addMessage(Messages("1", "hi", "Ann", userId = "9"))
        session.addMessage(Messages("2", "hey", "Bob", userId = "8"))
        vm.setSessionMetaData(HMSMetaDataValues(blocked = arrayListOf("9")))
        idle()
        assertTrue(shown(b.messagePanel.root))
        assertEquals(0.4f, row(0).alpha)
        assertEquals(1f, row(1).alpha)
        vm.setSessionMetaData(HMSMetaDataValues(blocked = arrayListOf("9", "7")))
        idle()
        assertTrue(shown(b.blockedPanel.root))
        assertFalse(shown(b.messagePanel.root))
    }

    @Test
    fun chatSwitchedOffByMetadataShowsTheDisabledPanelToAStudent() {
        open()
        vm.setSessionMetaData(HMSMetaDataValues(chat = false))
        idle()
        assertEquals(false, session.getChatEnabledLiveData().value)
        assertTrue(shown(b.blockedPanel.root))
        assertEquals("Chat has been disabled by the tutor", b.blockedPanel.tvBlocked.text.toString())
        assertFalse(shown(b.messagePanel.root))
        vm.setSessionMetaData(HMSMetaDataValues(chat = true))
        idle()
        assertTrue(shown(b.messagePanel.root))
        assertFalse(shown(b.blockedPanel.root))
    }

    @Test
    fun chatLockedByTheTutorDisablesTheInputAndToastsOnATap() {
        open()
        session.setChatLocked(true)
        idle()
        assertFalse(b.messagePanel.ibSend.isEnabled)
        b.messagePanel.etEmoji.performClick()
        assertEquals("Chat has been disabled by the tutor", ShadowToast.getTextOfLatestToast())
        session.setChatLocked(false)
        idle()
        assertTrue(b.messagePanel.ibSend.isEnabled)
    }

    @Test
    fun lockOverlayAsksTheHostWhichAnswersUnpaidAndTheChatStaysLocked() {
        open(SessionInfo(chatLocked = 1))
        val lock = b.messagePanel.llChatLock!!
        assertTrue(shown(lock))
        assertFalse(shown(b.messagePanel.llMessageParent))
        lock.performClick()
        idle()
        assertEquals("Chat is locked", ShadowToast.getTextOfLatestToast())
        assertEquals(false, vm.chatLockPromptVisible.value)
        assertTrue(shown(lock))
    }
}
