package com.ralvolor.agent.data

/**
 * Descending by updatedAtMillis; equal timestamps compare as zero and keep order.
 */
class ApplyRealtimeUpdateComparator2 : Comparator<AgentSession> {
    override fun compare(a: AgentSession, b: AgentSession): Int =
        compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
