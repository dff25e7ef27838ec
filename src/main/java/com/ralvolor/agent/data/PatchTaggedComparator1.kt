package com.ralvolor.agent.data

/**
 * Newest tagged session first, by the wrapped session's updatedAtMillis, descending.
 */
class PatchTaggedComparator1 : Comparator<TaggedSession> {
    override fun compare(a: TaggedSession, b: TaggedSession): Int =
        compareValues(b.session.updatedAtMillis, a.session.updatedAtMillis)
}
