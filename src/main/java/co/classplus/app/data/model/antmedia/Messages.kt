package co.classplus.app.data.model.antmedia

import model.MessageType

/**
 * One chat message. type is a MessageType ordinal; isPrivate marks a message meant for the tutor only.
 */
data class Messages(
    val id: String = "",
    var message: String = "",
    val name: String = "",
    val type: Int = MessageType.INCOMING_MESSAGE.ordinal,
    val userId: String = "",
    val isPrivate: Boolean = false
)
