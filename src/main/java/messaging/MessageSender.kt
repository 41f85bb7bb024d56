package messaging

import co.classplus.app.data.model.antmedia.Messages
import session.SessionManager
import java.util.UUID

/**
 * Sends a message of an HMS session: it gets an id and is handed to the session, which shows it.
 * In a private chat a student's message is meant for the tutor only.
 */
object MessageSender {
    fun send(message: Messages, privateChat: Boolean, isTutor: Boolean) {
        SessionManager.getInstance().addMessage(
            message.copy(id = UUID.randomUUID().toString(), isPrivate = privateChat && !isTutor)
        )
    }
}
