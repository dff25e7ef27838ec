/*
 * Serializable chat message record; its role string and optional timestamp are read back through
 * two computed properties.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String? = null,
    val role: String,
    val content: String,
    val timestamp: String? = null,
    val activityContent: String? = null,
    val attachments: List<String> = emptyList(),
) {
    val isUser: Boolean get() = role == "user"
    /**
     * Calls Dates.parse again on every access, because nothing is cached.
     */
    val timestampMillis: Long get() = Dates.parse(timestamp)
}
