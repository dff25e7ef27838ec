/*
 * Stores a serializable call record and recomputes its summaries from the lines and timestamp
 * strings on each read.
 */
package com.ralvolor.agent.voice

import com.ralvolor.agent.core.Dates
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class VoiceCallTranscript(
    val id: String = UUID.randomUUID().toString(),
    val startedAt: String,
    val endedAt: String,
    val lines: List<VoiceCallLine> = emptyList(),
) {
    /**
     * Prefers the first action line, then the first agent line, else a fixed placeholder.
     */
    val preview: String
        get() = actions.firstOrNull() ?: lines.firstOrNull { it.speaker == "agent" }?.text ?: "No transcript"
    val actions: List<String>
        get() = lines.filter { it.speaker == "action" }.map { it.text }
    val startedAtMillis: Long
        get() = Dates.parse(startedAt)
    /**
     * Clamped at zero, so an end earlier than the start yields 0 seconds.
     */
    val durationSeconds: Long
        get() = ((Dates.parse(endedAt) - startedAtMillis) / 1_000).coerceAtLeast(0)
}
