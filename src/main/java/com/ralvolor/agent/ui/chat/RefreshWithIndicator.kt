/*
 * Raises the refreshing flag, awaits a full session-store refresh, then lowers it, so bound UI
 * shows progress meanwhile.
 */
package com.ralvolor.agent.ui.chat

import androidx.compose.runtime.MutableState
import com.ralvolor.agent.data.SessionStore

internal suspend fun refreshWithIndicator(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    SessionStore.refreshAll()
    refreshing.value = false
}
