/*
 * Serializable record of an archived session; the two getter-only properties have no backing
 * field, so they are computed on each read and are not serialized.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import kotlinx.serialization.Serializable

@Serializable
data class ArchivedSession(
    val id: String,
    val number: Int? = null,
    val title: String = "",
    val lastResponse: String = "",
    /** When the session was archived. */
    val archivedAt: String? = null,
    val createdAt: String? = null,
) {
    /**
     * A null archivedAt is passed straight to Dates.parse.
     */
    val archivedAtMillis: Long get() = Dates.parse(archivedAt)
    val label: String get() = SessionLookup.label(id, number, title)
}
