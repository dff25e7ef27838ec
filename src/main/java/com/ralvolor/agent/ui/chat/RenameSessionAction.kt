package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.TaggedSession

/** Marks the session as the one to rename. */
internal class RenameSessionAction(
    private val row: TaggedSession,
    private val renameTarget: MutableState<TaggedSession?>,
) : () -> Unit {
    override fun invoke() {
        // Stores the row captured at construction, replacing any earlier rename target.
        renameTarget.value = row
    }
}
