/*
 * Holds agent IDs in a StateFlow mirrored to Prefs under one key; call load first, because
 * remember and forget write the whole list built from the in-memory value.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persisted list of remembered agent/game IDs; `forget` just removes from the list. */
object GameLibrary {
    private const val KEY = "game_factory_agent_ids"

    private val _agentIds = MutableStateFlow<List<String>>(emptyList())
    val agentIds: StateFlow<List<String>> = _agentIds.asStateFlow()

    fun load() { _agentIds.value = Prefs.stringList(KEY) }

    fun remember(agentId: String) {
        // Skipping IDs already present keeps each one listed once and avoids a needless Prefs
        // write.
        if (agentId in _agentIds.value) return
        val next = _agentIds.value + agentId
        _agentIds.value = next
        Prefs.putStringList(KEY, next)
    }

    fun forget(agentId: String) {
        // Removing an absent ID leaves the list unchanged but still saves it.
        val next = _agentIds.value - agentId
        _agentIds.value = next
        Prefs.putStringList(KEY, next)
    }
}
