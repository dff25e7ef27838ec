package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** Assistant chat reply: the answer, its source and how many sessions were considered. */
@Serializable
data class AssistantChatResponse(
    val answer: String = "",
    val source: String? = null,
    val sessionsConsidered: Int? = null,
)
