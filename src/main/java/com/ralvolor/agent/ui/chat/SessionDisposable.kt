/*
 * On disposal, stops realtime updates for the current session, clears the focused session and
 * stops speech playback.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.HubRealtimeService
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.voice.TtsManager

class SessionDisposable(private val sessionIdState: MutableState<String?>) : DisposableEffectResult {
    override fun dispose() {
        // The id is read at dispose time, so the latest session is the one unsubscribed, and a
        // null id skips only that step.
        val sessionId = sessionIdState.value
        if (sessionId != null) {
            HubRealtimeService.unsubscribe(sessionId)
        }
        SessionStore.setFocused(null)
        TtsManager.stop()
    }
}
