/*
 * Releases the dictation instance when the owning disposable effect is disposed.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.ralvolor.agent.voice.Dictation

class DictationDisposable(private val dictation: Dictation) : DisposableEffectResult {
    override fun dispose() {
        dictation.release()
    }
}
