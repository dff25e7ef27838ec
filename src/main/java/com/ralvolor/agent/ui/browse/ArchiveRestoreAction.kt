/*
 * Restores one archived session on the server when invoked, then removes it from the shown list
 * and refreshes the session store. The class is a no-argument function, so it can be passed
 * wherever a () -> Unit is expected, and all its work runs in a coroutine on the given scope.
 */
package com.ralvolor.agent.ui.browse

import androidx.compose.runtime.MutableState

import com.ralvolor.agent.data.ArchivedSession
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArchiveRestoreAction(
    private val scope: CoroutineScope,
    private val session: ArchivedSession,
    private val entry: ServerEntry,
    private val sessionsState: MutableState<List<ArchivedSession>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed restore keeps the item in the list.
            runCatching { ClusterClient.restoreArchivedSession(session.id, entry) }.onFailure { return@launch }
            val items = sessionsState.value
            // Filters by id, so every item with this session's id leaves the list, and the others
            // keep their order.
            sessionsState.value = items.filterNot { it.id == session.id }
            SessionStore.refreshAll()
        }
    }
}
