package com.ralvolor.agent.data

/**
 * Orders sessions newest first: arguments are swapped, so larger updatedAtMillis sorts earlier.
 */
class ApplyRealtimeUpdateComparator1 : Comparator<AgentSession> {
    override fun compare(a: AgentSession, b: AgentSession): Int =
        compareValues(b.updatedAtMillis, a.updatedAtMillis)
}
