/*
 * Keeps one unsent draft per chat session in a single JSON map stored under one preference key.
 * Save and clear rewrite the whole map, while load returns a draft only up to one hour after it
 * was saved.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.appJson
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.serializer

/**
 * Drafts keyed by chat session id, persisted as one JSON map in [Prefs].
 */
internal object PendingDraftStore {
    private const val KEY = "agents_pending_draft"

    // Drafts older than this are ignored on load.
    private val MAX_AGE_MS = TimeUnit.HOURS.toMillis(1)

    fun save(
        sessionId: String,
        text: String,
        fileNames: List<String> = emptyList(),
    ) {
        val all = loadAll().toMutableMap()
        // Overwrites any earlier draft for the session and restamps it, restarting the one-hour
        // window.
        all[sessionId] = PendingDraft(text = text, fileNames = fileNames)
        persist(all)
    }

    fun load(sessionId: String): PendingDraft? {
        val draft = loadAll()[sessionId] ?: return null
        // The age check is inclusive: a draft 3,600,000 ms old is returned, one ms older gives
        // null, and stale entries stay stored.
        return draft.takeIf { System.currentTimeMillis() - it.timestamp <= MAX_AGE_MS }
    }

    fun clear(sessionId: String) {
        val all = loadAll().toMutableMap()
        // Skips the write when nothing was removed.
        if (all.remove(sessionId) != null) persist(all)
    }

    private fun loadAll(): Map<String, PendingDraft> {
        val raw = Prefs.stringOrNull(KEY) ?: return emptyMap()
        // Unparseable stored JSON yields an empty map, so the next save replaces it.
        return runCatching {
            appJson.decodeFromString(
                kotlinx.serialization.builtins.MapSerializer(
                    String.serializer(),
                    PendingDraft.serializer(),
                ),
                raw,
            )
        }.getOrDefault(emptyMap())
    }

    private fun persist(all: Map<String, PendingDraft>) {
        Prefs.put(
            KEY,
            appJson.encodeToString(
                kotlinx.serialization.builtins.MapSerializer(
                    String.serializer(),
                    PendingDraft.serializer(),
                ),
                all,
            ),
        )
    }
}
