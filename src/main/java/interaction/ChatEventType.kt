package interaction

/**
 * Hand-raise states: idle, requested by the student, accepted by the tutor.
 */
enum class ChatEventType { HR_IDLE, HR_REQ, HR_ACC }
