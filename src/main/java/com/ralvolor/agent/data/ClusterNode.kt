/*
 * Holds one cluster node's reported status, deserialized with every field but id optional, and
 * derives display text and classification flags from it. isUsable combines online state, the agent
 * URL and the infrastructure check.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class ClusterNode(
    val id: String,
    val name: String = "",
    val platform: String? = null,
    val nodeType: String? = null,
    val online: Boolean? = null,
    val agentUrl: String? = null,
    val localHostname: String? = null,
    val cpuCores: Int? = null,
    val memoryGB: Double? = null,
    val activeSessions: Int? = null,
    val lastSeen: String? = null,
    val version: String? = null,
    val batteryLevel: Int? = null,
    val isOnPower: Boolean? = null,
    val diskFreeGB: Double? = null,
    val uptimeHours: Double? = null,
    val cpuUsage: Double? = null,
    val memoryUsage: Double? = null,
) {
    val displayName: String get() = name.ifBlank { id }

    val subtitle: String get() {
        val parts = mutableListOf<String>()
        platform?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        cpuCores?.let { parts.add("$it cores") }
        memoryGB?.takeIf { it > 0 }?.let { parts.add("${it.toInt()} GB") }
        // Joins platform, cores and whole gigabytes, e.g. "macOS · 8 cores · 16 GB". Memory of
        // 15.9 truncates to 15 GB. With no parts, it falls back to id.
        return parts.joinToString(" · ").ifBlank { id }
    }

    /**
     * Any reported battery level marks a laptop. Otherwise, case-insensitive name substrings
     * decide, so names like "Airport" or "Prod" also match.
     */
    val isLaptop: Boolean get() = batteryLevel != null ||
        name.contains("book", ignoreCase = true) ||
        name.contains("laptop", ignoreCase = true) ||
        name.contains("air", ignoreCase = true) ||
        name.contains("pro", ignoreCase = true)

    val isInfrastructure: Boolean get() =
        nodeType == "gateway" || nodeType == "infrastructure"

    /**
     * A null online value counts as not usable.
     */
    val isUsable: Boolean get() =
        online == true && !agentUrl.isNullOrBlank() && !isInfrastructure
}
