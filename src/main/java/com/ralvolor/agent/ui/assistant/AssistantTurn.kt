package com.ralvolor.agent.ui.assistant

/** One turn of the assistant conversation. */
internal data class AssistantTurn(
    val isUser: Boolean,
    val content: String,
    val source: String? = null,
)
