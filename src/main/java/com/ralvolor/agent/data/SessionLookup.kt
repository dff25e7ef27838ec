package com.ralvolor.agent.data

/**
 * Resolves what the user called a session — "#2", a fragment of the title, the id or
 * the start of the id — into an actual session. Tried in that order: number, exact id,
 * title fragment, id prefix.
 */
object SessionLookup {

    /** Anything carrying an id, an optional number label, and a title. */
    data class Nameable(val id: String, val number: Int?, val title: String)

    fun match(query: String, candidates: List<Nameable>): Nameable? {
        /**
         * Strips "#" and spaces, so " # 2 " becomes "2".
         */
        val needle = query.trim().trim('#').trim()
        if (needle.isEmpty()) return null
        /**
         * A number with no matching session falls through to the id and title checks.
         */
        needle.toIntOrNull()?.let { number ->
            candidates.firstOrNull { it.number == number }?.let { return it }
        }
        candidates.firstOrNull { it.id == needle }?.let { return it }
        val lowered = needle.lowercase()
        /**
         * The title match ignores case; the id prefix match is case-sensitive.
         */
        return candidates.firstOrNull { it.title.lowercase().contains(lowered) }
            ?: candidates.firstOrNull { it.id.startsWith(needle) }
    }

    fun matchSession(query: String, sessions: List<AgentSession>): AgentSession? {
        val hit = match(query, sessions.map { Nameable(it.id, it.number, it.displayTitle) })
        return sessions.firstOrNull { it.id == hit?.id }
    }

    /** The label the user sees a session by: "#6 Session title", or the first six characters of the id and the title when it has no number. */
    fun label(id: String, number: Int?, title: String): String =
        "${number?.let { "#$it" } ?: id.take(6)} $title".trim()

    fun matchArchived(query: String, sessions: List<ArchivedSession>): ArchivedSession? {
        val hit = match(query, sessions.map { Nameable(it.id, it.number, it.title) })
        return sessions.firstOrNull { it.id == hit?.id }
    }
}
