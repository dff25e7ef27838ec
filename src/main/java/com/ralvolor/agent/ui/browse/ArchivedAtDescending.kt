/*
 * Orders archived sessions by archive time, largest millisecond value first.
 */
package com.ralvolor.agent.ui.browse

import com.ralvolor.agent.data.ArchivedSession

import kotlin.comparisons.compareValues

/** Sort: most recently archived first. */
internal class ArchivedAtDescending : Comparator<ArchivedSession> {
    /**
     * The arguments are swapped, so with times 200 and 100, 200 sorts first; equal times give 0.
     */
    override fun compare(a: ArchivedSession, b: ArchivedSession): Int =
        compareValues(b.archivedAtMillis, a.archivedAtMillis)
}
