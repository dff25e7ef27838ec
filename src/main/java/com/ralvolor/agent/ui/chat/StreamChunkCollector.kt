package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.voice.TtsManager
import kotlinx.coroutines.flow.FlowCollector

class StreamChunkCollector(
    private val sessionIdState: MutableState<String?>,
    private val streamingTurnState: MutableState<Int?>,
    private val streamingTextState: MutableState<String>,
    private val streamingActivityState: MutableState<String>,
) : FlowCollector<HubRealtimeService.ChunkEvent> {
    override suspend fun emit(value: HubRealtimeService.ChunkEvent) {
        val chunk = value
        val sessionId = sessionIdState.value
        // Chunks for another session are dropped without touching any streaming state.
        if (chunk.sessionId != sessionId) {
            return
        }
        // A new or changed turn number starts a fresh TTS response, and drops a previous turn's
        // text that never got its done chunk, but a done chunk for an unseen turn does not.
        if (streamingTurnState.value == null || streamingTurnState.value != chunk.turnNumber) {
            if (!chunk.done) {
                TtsManager.beginStreamingResponse(chunk.sessionId)
                streamingTextState.value = ""
            }
        }
        // Content is treated as the full text so far, so only the part past the stored text is
        // spoken. For example, with 5 chars stored and a 12-char chunk, the last 7 are spoken.
        if (chunk.content.length > streamingTextState.value.length) {
            val delta = chunk.content.substring(streamingTextState.value.length)
            TtsManager.appendStreamingDelta(delta)
        }
        // Clearing the turn on done makes the next chunk count as a new turn.
        if (chunk.done) {
            TtsManager.finalizeStreamingResponse()
            streamingTurnState.value = null
            streamingTextState.value = ""
            streamingActivityState.value = ""
        } else {
            streamingTurnState.value = chunk.turnNumber
            streamingTextState.value = chunk.content
            streamingActivityState.value = chunk.activityContent
        }
    }
}
