package app.ui.chat

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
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
    private val app = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager.getInstance()
    private lateinit var activity: LiveSessionActivity
    private lateinit var vm: SessionViewModel
    private lateinit var b: ChatFragmentBinding

    @Before
    fun signIn() {
        // A fresh session for each test, and the user id that sign-in would have written.
        SessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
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

    private fun layout() {
        b.rvChat.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        b.rvChat.layout(0, 0, 480, 400)
    }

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

    private fun row(position: Int): View {
        layout()
        return b.rvChat.findViewHolderForAdapterPosition(position)!!.itemView
    }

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
}
