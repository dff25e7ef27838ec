package com.ralvolor.agent.data

/** Refreshes the store after the active entry changes. */
internal suspend fun refreshOnSwitch() {
    // Runs after every active-entry change, always passing true to refresh.
    SessionStore.refresh(true)
}
