/*
 * Sorts archived sessions newest first by their archive time.
 */
package com.ralvolor.agent.voice

import com.ralvolor.agent.data.ArchivedSession

/** Newest archive rows first. */
class ArchivedAtDescendingComparator : java.util.Comparator<ArchivedSession> {
    /**
     * Swapped operands: times 5 and 9 compare as 9 against 5, so 9 sorts first.
     */
    override fun compare(a: ArchivedSession, b: ArchivedSession): Int =
        b.archivedAtMillis.compareTo(a.archivedAtMillis)
}
