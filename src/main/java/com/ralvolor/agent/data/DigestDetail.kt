/*
 * Carries one session's digest as a kotlinx-serializable value, and every property has a default,
 * so input that lacks any key still decodes.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Absent lists decode as empty rather than null, while an absent hasError stays null, which is
 * distinct from false.
 */
@Serializable
data class DigestDetail(
    val sessionId: String? = null,
    val number: Int? = null,
    val title: String? = null,
    val status: String? = null,
    val backend: String? = null,
    val summary: String? = null,
    val originalRequest: String? = null,
    val filesChanged: List<String> = emptyList(),
    val keyTopics: List<String> = emptyList(),
    val hasError: Boolean? = null,
    val errorDetails: String? = null,
    val turnCount: Int? = null,
    val updatedAt: String? = null,
    val createdAt: String? = null
)
