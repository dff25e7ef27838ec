package com.ralvolor.agent.data

import com.ralvolor.agent.core.Prefs

/**
 * Persists composer drafts (text typed but not yet sent) in [Prefs], one draft per key.
 */
object DraftStore {

    const val NEW_SESSION_KEY = "__new__"
    /**
     * Every stored key gets this prefix.
     */
    private const val PREFIX = "draft_"

    /** Save [text] as the draft for [key], or clear the draft when [text] is blank. */
    fun save(key: String, text: String) {
        // Whitespace-only text also clears, so a blank draft is never stored and load returns
        // empty.
        if (text.isBlank()) clear(key) else Prefs.put(PREFIX + key, text)
    }

    /** The draft for [key], or empty. */
    fun load(key: String): String = Prefs.stringOrNull(PREFIX + key).orEmpty()

    /** Remove the draft for [key]. */
    fun clear(key: String) {
        Prefs.remove(PREFIX + key)
    }
}
