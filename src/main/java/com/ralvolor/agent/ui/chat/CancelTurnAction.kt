/*
 * Cancels the current session's turn, either in the local store or on a cluster server depending
 * on the selected entry, and raises a cancelling flag for the UI while the call runs.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ServerEntry

class CancelTurnAction(
    private val sessionIdState: MutableState<String?>,
    private val isCancellingState: MutableState<Boolean>,
    private val entryState: MutableState<ServerEntry>,
    private val errorMessageState: MutableState<String?>,
) {
    suspend fun run() {
        val id = sessionIdState.value
        // With no session id nothing runs and the cancelling flag stays unchanged.
        if (id != null) {
            isCancellingState.value = true
            val currentEntry = entryState.value
            try {
                if (currentEntry.isThisDevice) {
                    CloudSessionStore.cancel(id)
                } else {
                    ClusterClient.cancelSession(id, currentEntry)
                }
            } catch (e: Throwable) {
                errorMessageState.value = e.message
            }
            // Reached after success or a caught failure, so the flag always clears.
            isCancellingState.value = false
        }
    }
}
