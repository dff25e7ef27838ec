/*
 * Collects draft text and saves each emitted value under the fixed draft key after a 600 ms pause.
 */
package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.DraftStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class DraftSaver(private val draftKey: String) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Wait briefly before persisting the draft text.
        delay(600L)
        DraftStore.save(draftKey, value)
    }
}
