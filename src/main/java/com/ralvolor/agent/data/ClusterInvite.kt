/*
 * Serializable cluster invite record in which only code is required, and every other field
 * defaults to null when absent from decoded input.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class ClusterInvite(
    val code: String,
    val nodeId: String? = null,
    val maxUses: Int? = null,
    val uses: Int? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
)
