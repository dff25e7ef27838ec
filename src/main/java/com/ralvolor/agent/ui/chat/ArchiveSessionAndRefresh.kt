/*
 * Archives one session in a fixed order: local removal first, then the backend call.
 */
package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession

/** Suspend body of [ArchiveSessionAction]. */
internal suspend fun archiveSessionAndRefresh(row: TaggedSession) {
    SessionStore.removeSession(row.session.id)
    runCatching { ClusterClient.archiveSession(row.session.id, row.entry) }
    // Runs even when the backend call failed, so the store is reloaded either way.
    SessionStore.refreshAll()
}
