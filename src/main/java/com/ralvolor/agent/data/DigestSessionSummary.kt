/*
 * Serializable record of one session's summary fields, with no behavior of its own.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Null defaults make every key optional when decoding.
 */
@Serializable
data class DigestSessionSummary(
    val id: String? = null,
    val number: Int? = null,
    val title: String? = null,
    val status: String? = null,
    val unread: Boolean? = null,
    val queueLength: Int? = null,
    val backend: String? = null,
    val updatedAt: String? = null,
)
