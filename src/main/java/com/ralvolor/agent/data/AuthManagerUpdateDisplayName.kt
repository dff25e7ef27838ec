package com.ralvolor.agent.data

/** Re-register with the backend so it picks up the updated display name. */
suspend fun updateDisplayNameRegistration() {
    // No name-only request is made; the whole registration is sent again.
    AuthManager.registerWithBackend()
}
