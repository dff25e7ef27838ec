/*
 * Serializable record where only id is required; omitted fields take their defaults.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class QueueItem(
    val id: String,
    val message: String = "",
    val queuedAt: String? = null
)
