package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * One of the user's computers.
 */
@Serializable
data class UserNode(
    val id: String,
    val name: String = "",
    val platform: String? = null,
    val online: Boolean? = null,
    val agentUrl: String? = null,
    val nodeType: String? = null,
    val localHostname: String? = null,
    val lastSeen: String? = null,
)
