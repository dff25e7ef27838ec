package com.ralvolor.agent.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchPerEntrySessions(): List<TaggedSession> = coroutineScope {
    // Skips this device's entry; the others are fetched concurrently, and results keep entry
    // order.
    SessionStore._entries.value
        .filterNot { it.isThisDevice }
        .map { entry -> async { fetchEntrySessions(entry) } }
        .awaitAll()
        .flatten()
}
