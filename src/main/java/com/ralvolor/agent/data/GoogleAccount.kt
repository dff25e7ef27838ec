/*
 * Account identity, profile and ID token; only pictureUrl may be null.
 */
package com.ralvolor.agent.data

data class GoogleAccount(
    val providerUserId: String,
    val userId: String,
    val displayName: String,
    val email: String,
    val idToken: String,
    val pictureUrl: String?
)
