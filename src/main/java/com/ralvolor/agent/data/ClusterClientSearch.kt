package com.ralvolor.agent.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Search the sessions of every server other than this device for the query, in parallel. A server
 * whose sessions can't be fetched contributes no results instead of failing the whole search.
 * Matches are returned newest first.
 */
suspend fun searchEntries(query: String, entries: List<ServerEntry>): List<TaggedSession> {
    // Both sides are lowercased for case-insensitive matching; "#12" or "12" matches session
    // number 12.
    val needle = query.trim().lowercase()
    // A blank query returns nothing rather than every session.
    if (needle.isEmpty()) return emptyList()
    return coroutineScope {
        entries.filterNot { it.isThisDevice }.map { entry ->
            async {
                // A failed fetch becomes an empty list, so one unreachable server cannot fail the
                // whole search.
                val sessions = runCatching { ClusterClient.fetchSessions(entry) }.getOrDefault(emptyList())
                sessions.filter { session ->
                    session.displayTitle.lowercase().contains(needle) ||
                        session.lastResponse.lowercase().contains(needle) ||
                        (session.number?.toString() == needle.trimStart('#'))
                }.map { TaggedSession(it, entry) }
            }
        }.flatMap { it.await() }.sortedByDescending { it.session.updatedAtMillis }
    }
}
