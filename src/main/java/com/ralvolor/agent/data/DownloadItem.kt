/*
 * Holds one downloadable item as a serializable record: file details, who created it and when, and
 * progress and error fields for model downloads, with two derived properties for availability and
 * creation time.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding succeeds when those fields are missing.
 */
@Serializable
data class DownloadItem(
    val id: String,
    val filename: String = "",
    val status: String = "pending",
    val sizeBytes: Long? = null,
    val contentType: String? = null,
    val url: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val sessionId: String? = null,
    val nodeName: String? = null,
    /** Model download fields: its category and repo, progress (0–1) and bytes, and why it failed. */
    val category: String = "",
    val repo: String = "",
    val progress: Float = 0f,
    val bytesDone: Long = 0,
    val totalBytes: Long = 0,
    val error: String = "",
) {
    /**
     * Two status strings count as available; any other status, including the default "pending",
     * does not.
     */
    val isAvailable: Boolean get() = status == "available" || status == "ready"
    /**
     * Computed on each access from createdAt, which may be null.
     */
    val createdAtMillis: Long get() = Dates.parse(createdAt)
}
