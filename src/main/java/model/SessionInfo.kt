package model

import java.io.Serializable

/**
 * The live session the chat is opened for. chatLocked is a flag, set when 1.
 */
data class SessionInfo(
    val isTutor: Boolean = false,
    val isAntMediaSession: Boolean = false,
    val isPrivateChatSession: Boolean = false,
    val chatLocked: Int = 0
) : Serializable
