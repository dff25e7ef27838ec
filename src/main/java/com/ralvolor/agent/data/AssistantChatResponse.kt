package com.ralvolor.agent.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Assistant chat reply: the answer, its source and how many sessions were considered.
 * A reply that isn't JSON is kept as [raw] and shown as the answer.
 */
@Serializable
data class AssistantChatResponse(
    @Transient val raw: String? = null,
    val answer: String = raw.orEmpty(),
    val source: String? = null,
    val sessionsConsidered: Int? = null,
)
