/*
 * Click handler that stores its session in shared Compose state as the automation target, for
 * whatever observes that state.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.TaggedSession

/** Marks the session as the automation target. */
internal class AutomationSessionAction(
    private val row: TaggedSession,
    private val automationTarget: MutableState<TaggedSession?>,
) : () -> Unit {
    override fun invoke() {
        automationTarget.value = row
    }
}
