/*
 * Holds a decoded register-user reply; every field defaults to null, so absent keys still decode.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterUserResponse(
    val ok: Boolean? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val email: String? = null,
)
