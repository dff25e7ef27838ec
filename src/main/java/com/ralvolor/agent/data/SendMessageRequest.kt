/*
 * Serializable request carrying message text and user id, with optional model and attached file
 * strings.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val message: String,
    val userId: String,
    val agentModel: String? = null,
    val attachedFiles: List<String>? = null,
)
