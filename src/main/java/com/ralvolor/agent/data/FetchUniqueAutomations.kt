package com.ralvolor.agent.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * No per-entry catch: one failed fetch cancels the siblings and rethrows here.
 */
internal suspend fun fetchUniqueAutomations(unique: List<ServerEntry>): List<Automation> = coroutineScope {
    unique.map { entry -> async { fetchEntryAutomations(entry) } }
        .awaitAll()
        .flatten()
}
