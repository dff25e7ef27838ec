/*
 * Serializable holder of optional clipboard text and type, both defaulting to null.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class ClipboardPayload(val text: String? = null, val type: String? = null)
