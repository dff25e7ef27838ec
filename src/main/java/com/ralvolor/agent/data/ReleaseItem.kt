package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * One available build. Every field is optional; a field missing from the data
 * takes its default.
 */
@Serializable
data class ReleaseItem(
    val slug: String = "",
    val name: String = "",
    val platform: String? = null,
    val version: String? = null,
    val url: String? = null,
    val note: String = "",
    /** "new", "nsfw" or "uncensored"; any other value is shown as it is. */
    val role: String = "",
    val repo: String = "",
    val publishedAt: String? = null,
    val sizeBytes: Long? = null,
)
