/*
 * Stores one serializable transcript entry as a speaker string and its text, with three string
 * constants kept in the companion.
 */
package com.ralvolor.agent.voice

import kotlinx.serialization.Serializable

/** One line of the voice-call transcript. */
@Serializable
data class VoiceCallLine(val speaker: String, val text: String) {
    /**
     * These are plain strings, so the speaker field also accepts values other than these three.
     */
    companion object {
        const val YOU = "you"
        const val AGENT = "agent"
        const val ACTION = "action"
    }
}
