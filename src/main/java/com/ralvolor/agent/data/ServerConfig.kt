/*
 * Serializable server description whose fields all default to null, so missing keys still decode.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val workspace: String? = null,
    val customPrompt: String? = null,
    val version: String? = null,
    val platform: String? = null,
    val hostname: String? = null,
)
