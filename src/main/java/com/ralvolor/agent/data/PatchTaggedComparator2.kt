package com.ralvolor.agent.data

/**
 * Arguments swapped on purpose: b before a gives most-recent-first ordering.
 */
class PatchTaggedComparator2 : Comparator<TaggedSession> {
    override fun compare(a: TaggedSession, b: TaggedSession): Int =
        compareValues(b.session.updatedAtMillis, a.session.updatedAtMillis)
}
