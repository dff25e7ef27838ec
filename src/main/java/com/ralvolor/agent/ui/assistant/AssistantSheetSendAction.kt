/*
 * Packs the assistant sheet's send step into a no-argument function object that holds the shared
 * turn list, coroutine scope and state holders.
 */
package com.ralvolor.agent.ui.assistant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class AssistantSheetSendAction(
    private val turns: SnapshotStateList<AssistantTurn>,
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val showConsent: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call passes the same held objects to assistantSheetSend.
     */
    override fun invoke() = assistantSheetSend(turns, scope, input, busy, showConsent)
}
