/*
 * Holds the live session's shared state for the activity and the chat panel: the SessionInfo from
 * the intent, room metadata, input mode, hand-raise state and flags the host reads. Metadata
 * arrives two ways. setSessionMetaData publishes on getSessionMetaDataLiveData, while a local pin
 * through setPinnedMessage publishes on getMetaDataUpdates, so observers of one stream do not see
 * the other's changes. Messages are not kept here; they are read from SessionManager's singleton
 * list.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.classplus.app.data.model.antmedia.Messages
import co.classplus.app.data.model.hms.HMSMetaDataValues
import co.classplus.app.data.model.hms.HMSPinnedMessage
import data.DataManager
import interaction.ChatEventListener
import interaction.ChatEventType
import model.SessionInfo
import session.SessionManager

/**
 * Activity-scoped state of the live session that the chat panel shares with its host.
 * setSessionMetaData and setHandRaiseState are where the session's server hands data in.
 */
class SessionViewModel(application: Application) : AndroidViewModel(application) {
    private val dataManager = DataManager(application)
    private var sessionInfo = SessionInfo()
    /**
     * Set by LiveSessionActivity in onCreate; the forwarding calls below do nothing while it is
     * null.
     */
    private var chatEventListener: ChatEventListener? = null
    private var sessionMetaData = HMSMetaDataValues()
    private val sessionMetaDataLiveData = MutableLiveData<HMSMetaDataValues>()
    private val metaDataUpdates = MutableLiveData<HMSMetaDataValues>()
    private val inputMode = MutableLiveData(false)
    private val tutorLabelHidden = MutableLiveData(false)
    private val handRaiseState = MutableLiveData(ChatEventType.HR_IDLE)
    private var handRaiseEnabled = false
    private var gotItPending = false

    /** Read by the host: its option menu, its chat-lock prompt and the private-chat state. */
    val optionMenuVisible = MutableLiveData<Boolean>()
    val chatLockPromptVisible = MutableLiveData<Boolean>()
    val privateChat = MutableLiveData<Boolean>()

    fun getDataManager(): DataManager = dataManager

    fun getSessionInfo(): SessionInfo = sessionInfo

    fun setSessionInfo(info: SessionInfo) {
        sessionInfo = info
    }

    fun isTutor(): Boolean = sessionInfo.isTutor

    fun isAntMediaSession(): Boolean = sessionInfo.isAntMediaSession

    fun isPrivateChatSession(): Boolean = sessionInfo.isPrivateChatSession

    /**
     * A flag rather than a Boolean: 1 means locked, and any other value means unlocked.
     */
    fun isChatLocked(): Int? = sessionInfo.chatLocked

    fun getChatEventListener(): ChatEventListener? = chatEventListener

    fun setChatEventListener(listener: ChatEventListener?) {
        chatEventListener = listener
    }

    fun onChatClosed(source: String) {
        chatEventListener?.onChatClosed(source)
    }

    fun onChatTapped(source: String) {
        chatEventListener?.onChatTapped(source)
    }

    fun getChatMessages(): ArrayList<Messages> = SessionManager.getInstance().getMessages()

    fun updateChatMessage(messageId: String, content: String) {
        // Edits in place the first message with that id, or does nothing if none matches. Nothing
        // is notified, so the caller must rebind the row.
        getChatMessages().find { it.id == messageId }?.message = content
    }

    fun getSessionMetaData(): HMSMetaDataValues = sessionMetaData

    fun getSessionMetaDataLiveData(): LiveData<HMSMetaDataValues> = sessionMetaDataLiveData

    fun getMetaDataUpdates(): LiveData<HMSMetaDataValues> = metaDataUpdates

    fun setSessionMetaData(metaData: HMSMetaDataValues) {
        sessionMetaData = metaData
        // Overwrites any value set by setHandRaiseEnabled, so the room's hr flag wins on each
        // metadata push.
        handRaiseEnabled = metaData.hr
        sessionMetaDataLiveData.value = metaData
    }

    /** Pins a message (empty text unpins) with the time in millis and posts the changed metadata. */
    fun setPinnedMessage(message: String) {
        // copy keeps blocked, pc, chat and hr and replaces only pin, with the current millis as
        // digits such as "1700000000000".
        sessionMetaData = sessionMetaData.copy(pin = HMSPinnedMessage(message, System.currentTimeMillis().toString()))
        metaDataUpdates.value = sessionMetaData
    }

    /**
     * A null blocked list means nobody is blocked.
     */
    fun isUserBlocked(userId: String): Boolean = sessionMetaData.blocked?.contains(userId) == true

    fun setPrivateChat(isPrivateChat: Boolean) {
        privateChat.value = isPrivateChat
    }

    fun setOptionMenuVisible(visible: Boolean) {
        optionMenuVisible.value = visible
    }

    fun setChatLockPromptVisible(visible: Boolean) {
        chatLockPromptVisible.value = visible
    }

    fun isGotItPending(): Boolean = gotItPending

    fun setGotItPending(pending: Boolean) {
        gotItPending = pending
    }

    fun getInputModeLiveData(): LiveData<Boolean> = inputMode

    /**
     * An unset value counts as inactive.
     */
    fun isInputModeActive(): Boolean = inputMode.value == true

    fun setInputMode(active: Boolean) {
        inputMode.value = active
    }

    /** Set by the host to hide the tutor's chat label. */
    fun getTutorLabelHidden(): MutableLiveData<Boolean> = tutorLabelHidden

    fun isHandRaiseOn(): Boolean = handRaiseEnabled

    /**
     * A tutor never raises a hand, whatever the room's hr flag says.
     */
    fun canRaiseHand(): Boolean = !isTutor() && handRaiseEnabled

    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
    }

    fun getHandRaiseState(): LiveData<ChatEventType> = handRaiseState

    /** The tutor's answer to a raised hand. */
    fun setHandRaiseState(state: ChatEventType) {
        handRaiseState.value = state
    }

    /** The hand-raise button: raises the hand when idle, else lowers it. lowerOnly never raises it. */
    fun setHandRaiseRequested(lowerOnly: Boolean) {
        // Traced: HR_IDLE with lowerOnly false becomes HR_REQ; HR_IDLE with lowerOnly true stays
        // HR_IDLE; HR_REQ and HR_ACC both fall back to HR_IDLE.
        handRaiseState.value =
            if (handRaiseState.value == ChatEventType.HR_IDLE && !lowerOnly) ChatEventType.HR_REQ else ChatEventType.HR_IDLE
    }
}
