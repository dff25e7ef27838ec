package com.ralvolor.agent.data

import android.content.Context
import com.ralvolor.agent.core.Prefs

/**
 * Full browser-login flow: call the backend to request a device code, open
 * the browser to the login page, and then poll the backend until the user
 * finishes sign-in.
 */
suspend fun runBrowserLogin(provider: AuthManager.Provider, context: Context) {
    try {
        val credential = AuthManager.beginBrowserLogin(provider)
        AuthManager.openBrowser(context, credential.loginUrl)
        val resolved = AuthManager.pollBrowserLogin(credential.deviceCode, credential.pollIntervalMs)

        AuthManager._userId.value = resolved.userId
        val resolvedName = resolved.displayName.ifBlank {
            resolved.email.substringBefore('@').ifBlank { "iMake user" }
        }
        AuthManager._displayName.value = resolvedName
        AuthManager._email.value = resolved.email
        AuthManager._provider.value = provider
        Prefs.put("auth_session_token", resolved.token)
        // The flag is set only after the token and profile fields are stored.
        AuthManager._isLoggedIn.value = true
        AuthManager.persist()
        AuthManager.registerWithBackend()
    } catch (t: kotlinx.coroutines.CancellationException) {
        // Let coroutine cancellation propagate.
        throw t
    } catch (t: Throwable) {
        // Errors without a message still show a generic text.
        AuthManager._authError.value = t.message ?: "Sign-in failed."
    } finally {
        // Runs on success, error and cancellation, so the signing-in flag is always cleared.
        AuthManager._isSigningIn.value = false
    }
}
