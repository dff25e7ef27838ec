package com.ralvolor.agent.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollSessions() {
    while (isActive) {
        SessionStore.refreshAll()
        // Waits ten seconds after each refresh completes, so refreshes never overlap.
        delay(10_000L)
    }
}
