package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from a decoded payload.
 */
@Serializable
data class AgentSession(
    val id: String,
    val number: Int? = null,
    val title: String = "",
    val titlePinned: Boolean = false,
    val lastResponse: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val isActive: Boolean = false,
    val backend: String? = null,
    val model: String? = null,
    val workspace: String? = null,
    val queueLength: Int? = null,
    val cancelled: Boolean? = null,
    val queue: List<QueueItem> = emptyList(),
    val branch: String? = null,
    val nodeId: String? = null,
    val nodeName: String? = null,
    val totalCostCents: Int? = null,
    val totalCostUsdc: String? = null,
    val billedTurns: Int? = null,
    /** Originating platform of the session, e.g. "macos" | "ios" |
     *  "android" | "web" | "cloud". */
    val platform: String? = null,
    val appName: String? = null,
    val appIcon: String? = null,
    val appVersion: String? = null,
    /** Total number of turns the session contains. */
    val totalTurns: Int? = null,
    /** True when the loaded `messages` window does not reach the start of
     *  the turn history. */
    val hasMoreMessages: Boolean = false,
    /** Oldest turn index currently in the loaded `messages` window. */
    val oldestLoadedTurn: Int? = null,
) {
    /**
     * A session with queued items counts as running even after isActive clears; a null queueLength
     * counts as zero.
     */
    val isRunningNow: Boolean get() = isActive || (queueLength ?: 0) > 0
    /**
     * A non-positive parse of updatedAt counts as missing, so the sort time falls back to
     * createdAt.
     */
    val updatedAtMillis: Long get() = Dates.parse(updatedAt).takeIf { it > 0 } ?: Dates.parse(createdAt)
    val createdAtMillis: Long get() = Dates.parse(createdAt)

    val displayTitle: String
        get() = title.ifBlank {
            // Blank titles fall back to the first 50 characters of lastResponse, then to the id
            // prefix, e.g. id "a1b2c3d4" gives "Session a1b2c3".
            lastResponse.take(50).ifBlank { "Session ${id.take(6)}" }
        }

    val preview: String
        get() = lastResponse.ifBlank {
            // A null content on the last message yields an empty preview, and trim applies to
            // either source.
            messages.lastOrNull()?.content.orEmpty()
        }.trim()

    /** Short label built from the id, number and display title. */
    val label: String get() = SessionLookup.label(id = id, number = number, title = displayTitle)

    /** Platform → display label. Falls back to the raw value capitalised,
     *  empty when there is no `platform` on the payload. */
    val platformLabel: String
        get() = when (platform?.lowercase()) {
            "macos" -> "macOS"
            "ios" -> "iOS"
            "android" -> "Android"
            "web" -> "Web"
            "cloud" -> "Cloud"
            "this-device" -> "Cloud"
            "website" -> "Web"
            else -> platform?.replaceFirstChar { it.uppercase() } ?: ""
        }

    /** Newest queued message preview, or the last user message while the agent is still running. */
    val pendingUserPreview: String?
        get() = queue.lastOrNull()?.message?.take(120)
            ?: if (isRunningNow) messages.lastOrNull { !it.content.isNullOrBlank() }
                ?.takeIf { it.isUser }?.content?.take(120)
            else null
}
