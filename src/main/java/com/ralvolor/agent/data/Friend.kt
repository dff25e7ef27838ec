/*
 * Serializable friend record; only userId is required, while online and nodeCount default to null.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class Friend(
    val userId: String,
    val displayName: String = "",
    val email: String = "",
    val online: Boolean? = null,
    val nodeCount: Int? = null
)
