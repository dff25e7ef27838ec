package com.ralvolor.agent.ui.voice

import androidx.compose.runtime.DisposableEffectResult
import com.ralvolor.agent.voice.VoiceCallController

/**
 * DisposableEffectResult hanging up the call when the voice screen leaves composition.
 */
class HangUpOnDispose(private val call: VoiceCallController) : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition or when effect keys change.
     */
    override fun dispose() {
        call.hangUp()
    }
}
