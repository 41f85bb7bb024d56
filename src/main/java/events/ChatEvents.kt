package events

/** Posted on the SessionManager's EventBus when the room's metadata switches chat on. */
class ChatEnabledEvent

/** Posted on the SessionManager's EventBus when the room's metadata switches chat off. */
class ChatDisabledEvent
