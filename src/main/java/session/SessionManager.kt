/*
 * Keeps one process-wide chat state: the message list, a lock flag mirrored to LiveData, and a
 * chat-on LiveData. The chat-on value is fed through the instance's own EventBus, which the
 * instance registers with on creation. Every change to the list sets messageUpdates: true for an
 * added message, and false for a removed one, whose index getRemovedIndex then gives.
 */
package session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.classplus.app.data.model.antmedia.Messages
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import model.MessageType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The live session's chat state. addMessage, removeMessage and setChatLocked are where the session's
 * server hands data in; they run on the main thread.
 */
class SessionManager private constructor() {
    private val messages = ArrayList<Messages>()
    /**
     * LiveData dispatches each set, so two additions in a row both reach observers even though the
     * value is the same.
     */
    private val messageUpdates = MutableLiveData<Boolean>()
    private var removedIndex = -1
    private val chatLockedFlag = AtomicBoolean(false)
    private val chatLockedLiveData = MutableLiveData<Boolean>()
    private val chatEnabledLiveData = MutableLiveData<Boolean>()
    private val eventBus = EventBus()

    init {
        eventBus.register(this)
    }

    fun getMessages(): ArrayList<Messages> = messages

    fun getMessageUpdates(): LiveData<Boolean> = messageUpdates

    fun getRemovedIndex(): Int = removedIndex

    fun getChatLockedFlag(): AtomicBoolean = chatLockedFlag

    fun getChatLockedLiveData(): LiveData<Boolean> = chatLockedLiveData

    fun getChatEnabledLiveData(): LiveData<Boolean> = chatEnabledLiveData

    fun getEventBus(): EventBus = eventBus

    /** Sends a message of an AntMedia session. */
    fun sendMessage(message: String) {
        // Name and user id are empty; the outgoing type is what makes the adapter label the row as
        // own.
        addMessage(Messages(UUID.randomUUID().toString(), message, "", MessageType.OUTGOING_MESSAGE.ordinal, "", false))
    }

    fun addMessage(message: Messages) {
        messages.add(message)
        messageUpdates.value = true
    }

    fun removeMessage(index: Int) {
        messages.removeAt(index)
        // Set before the false is posted, so an observer called synchronously reads this removal's
        // index. An index outside the list makes removeAt throw before either step.
        removedIndex = index
        messageUpdates.value = false
    }

    fun setChatLocked(locked: Boolean) {
        chatLockedFlag.set(locked)
        chatLockedLiveData.value = locked
    }

    @Subscribe
    fun onChatEnabled(event: ChatEnabledEvent) {
        chatEnabledLiveData.value = true
    }

    @Subscribe
    fun onChatDisabled(event: ChatDisabledEvent) {
        chatEnabledLiveData.value = false
    }

    companion object {
        private var instance: SessionManager? = null
        /**
         * Kept on the companion, not the instance, so it outlives a replaced instance.
         */
        private var draftMessage = ""

        fun getInstance(): SessionManager = instance ?: SessionManager().also { instance = it }

        fun getDraftMessage(): String = draftMessage

        fun setDraftMessage(message: String) {
            draftMessage = message
        }
    }
}
