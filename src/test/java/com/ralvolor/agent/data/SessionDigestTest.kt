/*
 * Checks how SessionDigest sorts sessions into failed, needing an answer, running and done since a
 * given time. It also checks the one-line blurbs, the per-session state names and the text context
 * built from the groups.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.data.SessionDigest.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionDigestTest {
    /**
     * Builds a session whose number is the id's length and whose updatedAt is the given value as a
     * string; for example, s("ccc", 2_200, ...) is #3 updated at "2200".
     */
    private fun s(id: String, at: Long, reply: String, active: Boolean = false, queued: Int? = null, cancelled: Boolean? = null) =
        AgentSession(id, number = id.length, title = "t$id", lastResponse = reply, updatedAt = "$at", isActive = active,
            queueLength = queued, cancelled = cancelled)

    @Test
    fun groupsSinceLastCheckedByTheDigestRules() {
        val sessions = listOf(
            s("a", 2_000, "All done."),
            s("bb", 2_100, "Error: could not build. Retry?"),
            s("ccc", 2_200, "Shall I deploy **now?**"),
            s("dddd", 2_300, "Stopped?", cancelled = true),
            s("e", 500, "", active = true),
            s("f", 2_400, "All done.", queued = 2),
            s("g", 500, "Old news."),
            s("h", 1_000, "Checked already."),
        )
        // With since at 1_000_000, sessions updated at 2_000 and later are counted and those at
        // 500 or 1_000 are not, except the active "e"; the cancelled "dddd" lands in no group.
        val digest = SessionDigest(sessions, since = 1_000_000)
        assertEquals(listOf("bb"), digest.failed.map { it.id })
        assertEquals(listOf("ccc"), digest.needsAnswer.map { it.id })
        // "f", updated later and with a queue, comes before the active but older "e".
        assertEquals(listOf("f", "e"), digest.running.map { it.id })
        assertEquals(listOf("a"), digest.done.map { it.id })
        assertEquals("working, 2 queued", SessionDigest.blurb(sessions[5], Kind.RUNNING))
        // A 300-character reply is cut to a 141-character blurb.
        assertEquals(141, SessionDigest.blurb(s("x", 1, "word ".repeat(60)), Kind.DONE).length)
        assertEquals(
            listOf("finished", "failed", "waiting", "cancelled", "running", "idle"),
            listOf(sessions[0], sessions[1], sessions[2], sessions[3], s("y", 1, "", active = true, cancelled = true), s("z", 1, ""))
                .map(SessionDigest::state),
        )
        // Waiting sessions are listed as "#number title: reply", with the reply kept as it stands.
        assertTrue(digest.context("News.").contains("\nWAITING FOR AN ANSWER:\n- #3 tccc: Shall I deploy **now?**"))
        // With no since, 7 of the 8 sessions fall into some group.
        assertEquals(7, SessionDigest(sessions, null).run { Kind.entries.sumOf { count(it) } })
    }
}
