/*
 * Serializable cluster totals; each field defaults to zero, so absent keys decode as zero.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class ClusterStatus(
    val totalNodes: Int = 0, val onlineNodes: Int = 0, val totalCores: Int = 0,
    val totalMemoryGB: Double = 0.0, val totalActiveSessions: Int = 0,
)
