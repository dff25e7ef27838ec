package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.TaggedSession

/** Marks the session as the one to open. */
internal class OpenSessionAction(
    private val row: TaggedSession,
    private val openTarget: MutableState<TaggedSession?>,
) : () -> Unit {
    override fun invoke() {
        // Stores the row captured at construction, replacing any earlier open target.
        openTarget.value = row
    }
}
