/*
 * Serializable volume state; level, muted and device may be null, while available defaults to
 * true.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class VolumePayload(
    val level: Int? = null,
    val muted: Boolean? = null,
    val available: Boolean = true,
    val device: String? = null,
)
