/*
 * Suspending wrapper that reloads every source of the session store.
 */
package com.ralvolor.agent.ui.chat

import com.ralvolor.agent.data.SessionStore

internal suspend fun refreshSessions() { SessionStore.refreshAll() }
