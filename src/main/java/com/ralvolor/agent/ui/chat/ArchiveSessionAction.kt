package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.TaggedSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Archive a session.
 *  Removes the row from the local store, calls archiveSession on the
 *  backend (failures ignored), then refreshes all sources. */
internal class ArchiveSessionAction(
    private val scope: CoroutineScope,
    private val row: TaggedSession,
) : () -> Unit {
    override fun invoke() {
        // Returns at once without waiting for the archive. The work lives and is cancelled with
        // the given scope.
        scope.launch { archiveSessionAndRefresh(row) }
    }
}
