/*
 * Serializable gateway chat entry with snake_case JSON keys that converts to ChatMessage.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GatewayChatMessage(
    @SerialName("turn_number") val turnNumber: Int? = null,
    val role: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null
) {
    /**
     * The first argument joins present parts with colons; for example, turn 3, role "user" and no
     * createdAt give "3:user".
     */
    fun toChatMessage(): ChatMessage = ChatMessage(
        listOfNotNull(turnNumber?.toString(), role, createdAt).joinToString(":").ifBlank { null },
        role,
        content,
        createdAt
    )
}
