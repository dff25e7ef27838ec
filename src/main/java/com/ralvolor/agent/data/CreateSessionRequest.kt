/*
 * Request payload for starting a session: only message and userId are required, while the other
 * fields default to null or to fixed Android platform values.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx.serialization Json settings, fields left at their defaults are omitted
 * from the encoded output.
 */
@Serializable
data class CreateSessionRequest(
    val message: String,
    val userId: String,
    val nodeId: String? = null,
    val customPrompt: String? = null,
    val workspace: String? = null,
    val promptTarget: String? = null,
    val agentModel: String? = null,
    val attachedFiles: List<String>? = null,
    val platform: String = "android",
    val appName: String = "iMake for Android",
)
