/*
 * Shows the session's messages, one row each, from a list it holds and reads live, so whoever
 * changes that list must call a notify method. A row reads "You" for an outgoing message or the
 * current user's own, and dims to 0.4 for a blocked sender. Any tap on a row calls clearChatFlag.
 * For a tutor outside AntMedia, a long-press opens a Pin/Delete dialog that sends a ChatEvent up
 * and, for Delete, rebinds that row.
 */
package adapter

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import chatevents.ChatEvent
import co.classplus.app.data.model.antmedia.Messages
import co.hodor.fyhld.R
import model.MessageType

/**
 * The session's message list. Rows of blocked senders are dimmed; a tutor's long-press on a row of an
 * HMS session offers Pin and Delete, sent on as ChatEvents.
 */
class ChatAdapter(
    private val messages: ArrayList<Messages>,
    private val isInstructor: Boolean,
    private var blockedUsers: ArrayList<String>,
    fragmentManager: FragmentManager,
    private val isCurrentUserId: (String) -> Boolean,
    private val onChatEvent: (ChatEvent) -> Unit,
    private val clearChatFlag: () -> Unit,
    private val isAntMediaSession: Boolean
) : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
    }

    /**
     * Replaces the list and rebinds every row, since a change may dim or undim rows anywhere in
     * the list.
     */
    fun setBlockedUsers(blockedList: ArrayList<String>) {
        blockedUsers = blockedList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder =
        MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        // Either test is enough: the outgoing type alone, or a matching user id on a message of
        // any type.
        val isOwn = message.type == MessageType.OUTGOING_MESSAGE.ordinal || isCurrentUserId(message.userId)
        holder.tvName.text = if (isOwn) holder.itemView.context.getString(R.string.chat_you) else message.name
        holder.tvMessage.text = message.message
        // Alpha is set on every bind so that a recycled row of a blocked sender does not stay
        // dimmed.
        holder.itemView.alpha = if (blockedUsers.contains(message.userId)) 0.4f else 1f
        holder.itemView.setOnClickListener { clearChatFlag() }
        if (isInstructor && !isAntMediaSession) {
            holder.itemView.setOnLongClickListener {
                showOptions(holder)
                true
            }
        }
    }

    private fun showOptions(holder: MessageViewHolder) {
        val context = holder.itemView.context
        AlertDialog.Builder(context).setItems(R.array.chat_message_options) { _, which ->
            val position = holder.bindingAdapterPosition
            val message = messages[position]
            // Item 0 of chat_message_options is Pin; any other item is treated as Delete.
            if (which == 0) {
                onChatEvent(ChatEvent.PinMessage(message.message))
            } else {
                onChatEvent(ChatEvent.MessageUpdate(message.id, context.getString(R.string.chat_message_deleted)))
                // Rebinds the row after onChatEvent returns, so it shows whatever text the handler
                // left in the message.
                notifyItemChanged(position)
            }
        }.show()
    }
}
