/*
 * Sorts agent sessions into failed, waiting-for-an-answer, running and done groups and renders
 * them as a plain-text summary. The constructor filters by time into recent, sorted newest first,
 * and each group then filters recent with the text heuristics looksFailed and looksLikeQuestion.
 * Because those conditions exclude one another, each session falls into at most one group. context
 * walks the groups in a fixed order through addGroup, which formats each line with blurb, and
 * state names one session's status using the same heuristics.
 */
package com.ralvolor.agent.data

/**
 * Buckets the sessions into the groups the digest reports on. When [since] is given,
 * only sessions updated after it, or still running, are kept; cancelled sessions are
 * left out of every group.
 */
class SessionDigest(sessions: List<AgentSession>, since: Long?) {
    enum class Kind { FAILED, NEEDS_ANSWER, RUNNING, DONE }

    /**
     * A running session is kept even if it was last updated before since. The sort happens here,
     * so every group inherits the newest-first order.
     */
    private val recent: List<AgentSession> = sessions
        .filter { session ->
            since == null || session.updatedAtMillis > since || session.isRunningNow
        }
        .sortedByDescending { it.updatedAtMillis }

    val failed: List<AgentSession> = recent.filter {
        !it.isRunningNow && it.cancelled != true && looksFailed(it.lastResponse)
    }
    /**
     * Excluding looksFailed means a failed reply that ends in "?" is counted only as failed.
     */
    val needsAnswer: List<AgentSession> = recent.filter {
        !it.isRunningNow && it.cancelled != true &&
            !looksFailed(it.lastResponse) && looksLikeQuestion(it.lastResponse)
    }
    val running: List<AgentSession> = recent.filter { it.isRunningNow }
    /**
     * A session that is not running and not cancelled, and whose reply neither fails nor asks a
     * question, lands here.
     */
    val done: List<AgentSession> = recent.filter {
        !it.isRunningNow && it.cancelled != true &&
            !looksFailed(it.lastResponse) && !looksLikeQuestion(it.lastResponse)
    }

    val isEmpty: Boolean
        get() = failed.isEmpty() && needsAnswer.isEmpty() && running.isEmpty() && done.isEmpty()

    fun count(kind: Kind): Int = sessions(kind).size

    fun sessions(kind: Kind): List<AgentSession> = when (kind) {
        Kind.FAILED -> failed
        Kind.NEEDS_ANSWER -> needsAnswer
        Kind.RUNNING -> running
        Kind.DONE -> done
    }

    /** Plain-text session labels and blurbs, grouped by kind under a headline. */
    fun context(headline: String): String = buildList {
        add("iMake session summary. $headline")
        addGroup(this, "FAILED", failed, Kind.FAILED)
        addGroup(this, "WAITING FOR AN ANSWER", needsAnswer, Kind.NEEDS_ANSWER)
        addGroup(this, "RUNNING", running, Kind.RUNNING)
        addGroup(this, "DONE", done, Kind.DONE)
    }.joinToString("\n")

    private fun addGroup(lines: MutableList<String>, name: String, group: List<AgentSession>, kind: Kind) {
        if (group.isEmpty()) return
        lines += "\n$name:"
        // Only the first 15 sessions of a group are listed; any others are dropped without a note.
        group.take(15).forEach { session ->
            val label = session.number?.let { "#$it" } ?: session.id.take(6)
            // When number is null, the label falls back to the first six characters of the id.
            lines += "- $label ${session.displayTitle}: ${blurb(session, kind)}"
        }
    }

    companion object {
        const val LAST_CHECKED_KEY = "digest_last_checked"

        /** Heuristic, not ground truth: a response that spells out an error counts as failed. */
        fun looksFailed(response: String): Boolean {
            val text = response.trim()
            // The "Unable to generate" phrase is only searched for in the first 200 characters of
            // the trimmed text.
            return text.startsWith("Error:") || "Unable to generate a response" in text.take(200)
        }

        fun looksLikeQuestion(response: String): Boolean {
            // Emphasis marks, quotes, spaces and newlines are stripped from the end, so "Ship
            // it?**" is reduced to "Ship it?" and counts as a question.
            val tail = response.trim().takeLast(200).trim('*', '_', '`', '"', '\'', ' ', '\n')
            return tail.endsWith("?") || tail.endsWith("?**")
        }

        /** One-line summary of what a session last said. */
        fun blurb(session: AgentSession, kind: Kind): String {
            if (kind == Kind.RUNNING) {
                val queued = session.queueLength ?: 0
                return if (queued > 0) "working, $queued queued" else "working"
            }
            val text = session.lastResponse.trim()
            if (text.isEmpty()) return "no response yet"
            // Joining the lines with spaces makes the reply one line. For example, a 300-character
            // reply becomes 140 characters plus "…".
            val flat = text.lines().joinToString(" ") { it.trim() }.trim()
            return if (flat.length > 140) flat.take(140) + "…" else flat
        }

        /**
         * Order matters here: running beats cancelled, and an empty response reads as idle before
         * either heuristic runs.
         */
        fun state(session: AgentSession): String = when {
            session.isRunningNow -> "running"
            session.cancelled == true -> "cancelled"
            session.lastResponse.isEmpty() -> "idle"
            looksFailed(session.lastResponse) -> "failed"
            looksLikeQuestion(session.lastResponse) -> "waiting"
            else -> "finished"
        }
    }
}
