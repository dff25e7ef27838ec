/*
 * Holds one instance's digest data for kotlinx.serialization, with every field optional, and
 * derives session rows from either the session list or the digest details.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class FederatedDigestInstance(
    val instance: String? = null,
    val name: String? = null,
    val count: Int? = null,
    val source: String? = null,
    val text: String? = null,
    val stats: DigestInstanceStats? = null,
    val sessions: List<DigestSessionSummary> = emptyList(),
    val digests: List<DigestDetail> = emptyList(),
) {
    /**
     * Uses sessions when non-empty; otherwise maps each digest to one summary, so two digests give
     * two rows, rebuilt on every read since this getter has no backing field.
     */
    val sessionRows: List<DigestSessionSummary>
        get() = sessions.ifEmpty {
            digests.map {
                DigestSessionSummary(
                    id = it.sessionId,
                    number = it.number,
                    title = it.title,
                    status = it.status,
                    backend = it.backend,
                    updatedAt = it.updatedAt,
                )
            }
        }
}
