package com.ralvolor.agent.auth

import androidx.credentials.exceptions.GetCredentialException

fun Throwable.toAuthMessage(): String {
    return when (this) {
        is GetCredentialException -> "Google sign-in was cancelled, or no Google account is available on this phone."
        else -> message ?: "Could not sign in with Google."
    }
}
