package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Unsent message draft for one chat session: the text plus the names of any
 * file attachments selected for it, stamped with the time it was saved.
 */
@Serializable
internal data class PendingDraft(
    val text: String,
    val fileNames: List<String> = emptyList(),
    val timestamp: Long = System.currentTimeMillis(),
)
