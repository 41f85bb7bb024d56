package co.classplus.app.data.model.hms

/**
 * The room's metadata: the pinned message, private chat (pc), blocked user ids, chat on and hand raise (hr) on.
 */
data class HMSMetaDataValues(
    val pin: HMSPinnedMessage? = null,
    val pc: Boolean = false,
    val blocked: ArrayList<String>? = null,
    val chat: Boolean = true,
    val hr: Boolean = false
)

/**
 * A pinned message m and its time t: a preformatted AM/PM string or epoch millis as text.
 */
data class HMSPinnedMessage(val m: String = "", val t: String = "")
