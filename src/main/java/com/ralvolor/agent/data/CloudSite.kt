package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * A cloud-built site: its [html], public [url] (null when there is none) and the build
 * conversation in [messages].
 */
@Serializable
data class CloudSite(
    val agentId: String,
    // Short human title. Defaults to a fallback so sites without one still render.
    var title: String = "Untitled site",
    // Optional first prompt; null when absent.
    var prompt: String? = null,
    var status: String = "running",
    var sizeBytes: Int = 0,
    var createdAt: Long = 0,
    // 0 = never updated; updatedAtMillis then falls back to createdAt.
    var updatedAt: Long = 0,
    var html: String? = null,
    var url: String? = null,
    // Build conversation turns.
    var messages: List<Turn> = emptyList(),
) {
    @Serializable
    data class Turn(val role: String, val content: String, val at: Long = 0)

    /**
     * Exact, case-sensitive match; any other status leaves all three of these false.
     */
    val isReady get() = status == "ready"
    val isRunning get() = status == "running"
    val failed get() = status == "failed"

    /**
     * E.g. updatedAt 0 with createdAt 1000 gives 1000.
     */
    val updatedAtMillis: Long get() = if (updatedAt > 0) updatedAt else createdAt

    /**
     * Null when url is null, fails to parse as a URI, or has no host part, e.g. a relative path.
     */
    val displayHost: String?
        get() = url?.let { runCatching { URI(it).host }.getOrNull() }

    companion object {
        // Parse a JSON site object into a CloudSite, filling defaults for missing fields and
        // using now for a missing or non-positive createdAt.
        fun from(json: JsonObject): CloudSite {
            // Because createdAt is always positive here, updatedAt below is never left at 0 by
            // this parser.
            val createdAt = Dates.parse(json["createdAt"].asStringOrNull()).takeIf { it > 0 }
                ?: System.currentTimeMillis()
            return CloudSite(
                agentId = json["agentId"].asStringOrNull() ?: "",
                title = json["title"].asStringOrNull()?.takeIf { it.isNotBlank() } ?: "Untitled site",
                prompt = json["prompt"].asStringOrNull(),
                status = json["status"].asStringOrNull() ?: "running",
                sizeBytes = json["sizeBytes"].asIntOrNull() ?: 0,
                createdAt = createdAt,
                updatedAt = Dates.parse(json["updatedAt"].asStringOrNull()).takeIf { it > 0 } ?: createdAt,
                html = json["html"].asStringOrNull(),
                url = json["url"].asStringOrNull(),
                messages = json["messages"]?.jsonArray?.mapNotNull { el ->
                    val m = el.jsonObject
                    // A turn missing role or content is skipped rather than defaulted, so messages
                    // can hold fewer entries than the JSON array.
                    Turn(
                        role = m["role"].asStringOrNull() ?: return@mapNotNull null,
                        content = m["content"].asStringOrNull() ?: return@mapNotNull null,
                        at = Dates.parse(m["at"].asStringOrNull()),
                    )
                } ?: emptyList(),
            )
        }
    }
}
