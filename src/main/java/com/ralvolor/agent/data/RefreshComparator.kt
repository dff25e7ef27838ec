package com.ralvolor.agent.data

/**
 * Descending updatedAtMillis: the most recently updated session sorts first.
 */
class RefreshComparator : Comparator<AgentSession> {
    override fun compare(a: AgentSession, b: AgentSession): Int =
        compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
