/*
 * Serializable payload whose missing fields decode to empty strings, or null for keyId.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class OneLinerResponse(
    val oneLiner: String = "",
    val userId: String = "",
    val token: String = "",
    val keyId: String? = null,
)
