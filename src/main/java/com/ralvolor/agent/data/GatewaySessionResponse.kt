/*
 * Decoded gateway reply to a session request, carrying node details along with session and queue
 * fields.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the payload decode without error.
 */
@Serializable
data class GatewaySessionResponse(
    val sessionId: String? = null,
    val nodeId: String? = null,
    val nodeName: String? = null,
    val nodeType: String? = null,
    val session: AgentSession? = null,
    val queued: Boolean? = null,
    val queueItem: QueueItem? = null,
    val systemPromptApplied: Boolean? = null
)
