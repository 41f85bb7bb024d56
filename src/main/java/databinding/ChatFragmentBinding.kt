/*
 * Holds the chat screen's views, each looked up once by id under the root. The message, intro and
 * blocked panels are each wrapped in their own binding, looked up under that panel's root.
 * setPinnedMessage and setPinnedTime write straight into their text views.
 */
package databinding

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import co.hodor.fyhld.R
import com.vanniktech.emoji.EmojiEditText
import viewmodel.ChatViewModel

/**
 * Binding of res/layout/chat_fragment.xml, written by hand as the data-binding compiler (not served) would
 * generate it; the pinned message and its time are the layout's bound variables.
 */
class ChatFragmentBinding(root: View) : ViewDataBinding(root) {
    val clHeader: View = root.findViewById(R.id.clHeader)
    val ivBack: View = root.findViewById(R.id.ivBack)
    val tvOptionMenuName: View = root.findViewById(R.id.tvOptionMenuName)
    val flFabNCount: View = root.findViewById(R.id.flFabNCount)
    val view3: View = root.findViewById(R.id.view3)
    val containerTutorChatLabel: View = root.findViewById(R.id.containerTutorChatLabel)
    val tvTutorChatLabel: View = root.findViewById(R.id.tvTutorChatLabel)
    val containerPrivateChatLabel: View = root.findViewById(R.id.containerPrivateChatLabel)
    val tvPrivateChatLabel: TextView = root.findViewById(R.id.tvPrivateChatLabel)
    /**
     * Container of the pinned banner; the tests expect it hidden once the pin's text is emptied.
     */
    val containerPinnedChats: View = root.findViewById(R.id.containerPinnedChats)
    val clPinnedChat: View = root.findViewById(R.id.clPinnedChat)
    val tvPinnedMessage: TextView = root.findViewById(R.id.tvPinnedMessage)
    val tvTimeStamp: TextView = root.findViewById(R.id.tvTimeStamp)
    /**
     * In the tests it toggles the pinned text between one line and four, reading "Read more" or
     * "Read less".
     */
    val tvReadMore: TextView = root.findViewById(R.id.tvReadMore)
    val icClosePinnedMessage: View = root.findViewById(R.id.icClosePinnedMessage)
    val llLiveSessionChatParent: View = root.findViewById(R.id.llLiveSessionChatParent)
    val rvChat: RecyclerView = root.findViewById(R.id.rvChat)
    /**
     * Jump-to-newest button; tvUnreadCount shows the arrivals counted while scrolled away, capped
     * as "99+".
     */
    val btnScrollDown: View = root.findViewById(R.id.btnScrollDown)
    val tvUnreadCount: TextView = root.findViewById(R.id.tvUnreadCount)
    val llLiveClassEmpty: View = root.findViewById(R.id.llLiveClassEmpty)
    /**
     * Shown with the intro to a student who has not yet seen it; llLiveClassEmpty is the ordinary
     * empty placeholder.
     */
    val llLiveClassFirstEmptyCase: View = root.findViewById(R.id.llLiveClassFirstEmptyCase)
    val messagePanel = MessagePanelBinding(root.findViewById(R.id.messagePanel))
    val llGotItParent = GotItPanelBinding(root.findViewById(R.id.llGotItParent))
    val blockedPanel = BlockedPanelBinding(root.findViewById(R.id.blockedPanel))
    private var viewModel: ChatViewModel? = null

    fun setViewModel(viewModel: ChatViewModel?) {
        this.viewModel = viewModel
    }

    fun setPinnedMessage(pinnedMessage: String?) {
        // A null value leaves the text view empty.
        tvPinnedMessage.text = pinnedMessage
    }

    fun setPinnedTime(pinnedTime: String?) {
        tvTimeStamp.text = pinnedTime
    }

    class MessagePanelBinding(root: View) : ViewDataBinding(root) {
        val llMessageParent: View = root.findViewById(R.id.llMessageParent)
        val ibEmoji: ImageButton = root.findViewById(R.id.ibEmoji)
        val etEmoji: EmojiEditText = root.findViewById(R.id.etEmoji)
        val ibSend: ImageButton = root.findViewById(R.id.ibSend)
        val ibHandRaise: ImageView = root.findViewById(R.id.ibHandRaise)
        /**
         * Nullable, unlike the other views here, so this is the one lookup allowed to find
         * nothing; callers check it before use.
         */
        val llChatLock: View? = root.findViewById(R.id.llChatLock)
    }

    class GotItPanelBinding(root: View) : ViewDataBinding(root) {
        val tvGotItButton: View = root.findViewById(R.id.tvGotItButton)
    }

    class BlockedPanelBinding(root: View) : ViewDataBinding(root) {
        /**
         * Says why input is shut: either a blocked notice or, when chat is off, "Chat has been
         * disabled by the tutor".
         */
        val tvBlocked: TextView = root.findViewById(R.id.tvBlocked)
    }
}
