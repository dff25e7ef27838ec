package com.ralvolor.agent.data

/**
 * Unregister [deviceToken] for [previousUserId] with the backend.
 */
suspend fun signOutDeviceToken(deviceToken: String, previousUserId: String) {
    // Takes the previous user id as an argument instead of reading the current one.
    AuthManager.unregisterDeviceToken(deviceToken, previousUserId)
}
