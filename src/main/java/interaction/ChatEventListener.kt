package interaction

import model.SessionInfo

/**
 * The host of the chat panel: told of interactions that it handles, and of the panel being closed or tapped.
 */
interface ChatEventListener {
    enum class Source { CHAT }

    fun onInteraction(source: Source, sessionInfo: SessionInfo)

    fun onChatClosed(source: String)

    fun onChatTapped(source: String)
}
