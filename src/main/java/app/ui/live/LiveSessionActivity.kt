package app.ui.live

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.ui.chat.ChatFragment
import co.hodor.fyhld.R
import interaction.ChatEventListener
import model.SessionInfo
import utils.AppLogger
import viewmodel.SessionViewModel

/**
 * The live session's screen, opened for the SessionInfo in its Intent; it shows the chat panel.
 */
class LiveSessionActivity : FragmentActivity(), ChatEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionViewModel = ViewModelProvider(this).get(SessionViewModel::class.java)
        sessionViewModel.setSessionInfo(intent.getSerializableExtra(EXTRA_SESSION_INFO) as? SessionInfo ?: SessionInfo())
        sessionViewModel.setChatEventListener(this)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ChatFragment.newInstance(), CHAT_TAG)
                .commit()
        }
    }

    /** Unlocking a locked chat is a purchase. Billing is not rebuilt here: the answer is unpaid and the chat stays locked. */
    override fun onInteraction(source: ChatEventListener.Source, sessionInfo: SessionInfo) {
        Toast.makeText(this, R.string.chat_locked, Toast.LENGTH_SHORT).show()
    }

    override fun onChatClosed(source: String) {
        supportFragmentManager.findFragmentByTag(source)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    override fun onChatTapped(source: String) {
        AppLogger.d("LiveSessionActivity", "onChatTapped: $source")
    }

    companion object {
        const val EXTRA_SESSION_INFO = "session_info"
        private const val CHAT_TAG = "ChatFragment"
    }
}
