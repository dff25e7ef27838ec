/*
 * Holds the data sent to register a user, serializable through kotlinx.serialization.
 */
package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/**
 * Only userId, displayName and email are required; the four nullable fields default to null when
 * omitted.
 */
@Serializable
data class RegisterUserRequest(
    val userId: String,
    val displayName: String,
    val email: String,
    val provider: String? = null,
    val providerUserId: String? = null,
    val googleUserId: String? = null,
    val googleIdToken: String? = null,
)
