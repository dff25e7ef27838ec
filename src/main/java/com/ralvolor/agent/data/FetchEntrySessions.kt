package com.ralvolor.agent.data

/** Fetches one entry's sessions without ever failing the whole refresh. */
internal suspend fun fetchEntrySessions(entry: ServerEntry): List<TaggedSession> = try {
    // Each session is tagged with the entry it came from.
    ClusterClient.fetchSessions(entry).map { TaggedSession(it, entry) }
} catch (_: Throwable) {
    // A failing entry contributes no sessions instead of aborting the whole refresh.
    emptyList()
}
