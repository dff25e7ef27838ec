package com.ralvolor.agent.data

/**
 * Sorts merged tagged sessions newest first using each session's updatedAtMillis.
 */
class RefreshAllComparator : Comparator<TaggedSession> {
    override fun compare(a: TaggedSession, b: TaggedSession): Int =
        compareValues(b.session.updatedAtMillis, a.session.updatedAtMillis)
}
