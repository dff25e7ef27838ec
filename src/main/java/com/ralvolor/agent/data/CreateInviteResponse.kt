/*
 * Serializable invite-creation reply; each field is nullable and defaults to null when absent.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteResponse(
    val ok: Boolean? = null, val code: String? = null, val url: String? = null,
)
