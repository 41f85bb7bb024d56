/*
 * Where a message came from; Messages stores the ordinal as its type.
 */
package model

enum class MessageType { INCOMING_MESSAGE, OUTGOING_MESSAGE }
