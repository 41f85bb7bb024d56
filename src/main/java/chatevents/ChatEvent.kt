package chatevents

/**
 * What a row of the message list asks of the chat panel.
 */
sealed class ChatEvent {
    data class PinMessage(val message: String) : ChatEvent()
    data class MessageUpdate(val messageId: String, val content: String) : ChatEvent()
}
