/*
 * Signs in through Credential Manager with the Sign in with Google option and turns the returned
 * credential into a GoogleAccount. signIn asks for a credential using the web client id from
 * resources, then wraps its data as a GoogleIdTokenCredential. toAccount fills in the account
 * fields from the credential first and from the ID token's payload claims second. signOut clears
 * the stored credential state, and toAuthMessage turns a sign-in failure into text for the user.
 */
package com.ralvolor.agent.auth

import android.content.Context
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.ralvolor.agent.R
import com.ralvolor.agent.data.GoogleAccount
import org.json.JSONObject
import java.util.Locale

class GoogleAuthClient(private val context: Context) {
    private val credentialManager = CredentialManager.create(context)

    suspend fun signIn(): GoogleAccount {
        val googleOption = GetSignInWithGoogleOption.Builder(
            serverClientId = context.getString(R.string.google_web_client_id),
        ).build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build()

        // Suspends until the user picks an account; a cancelled or unavailable sign-in throws
        // GetCredentialException, which toAuthMessage reports with a fixed message.
        val result = credentialManager.getCredential(context, request)
        val googleCredential = GoogleIdTokenCredential.createFrom(result.credential.data)
        return googleCredential.toAccount()
    }

    suspend fun signOut() {
        // runCatching makes signOut never throw, so a failure to clear state is silently dropped.
        runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
    }

    private fun GoogleIdTokenCredential.toAccount(): GoogleAccount {
        val claims = parseClaims(idToken)
        val resolvedEmail = claims.optString("email").ifBlank { id }
        val sub = claims.optString("sub").ifBlank { resolvedEmail }
        val resolvedName = displayName ?: claims.optString("name").takeIf { it.isNotBlank() }
            ?: resolvedEmail.substringBefore('@').replaceFirstChar { it.uppercase() }
        val picture = profilePictureUri?.toString() ?: claims.optString("picture").takeIf { it.isNotBlank() }
        return GoogleAccount(sub, "google_${sub.toUserIdSlug()}", resolvedName, resolvedEmail, idToken, picture)
    }

    private fun parseClaims(idToken: String): JSONObject {
        // If the token has no second segment, or decoding or JSON parsing fails, an empty
        // JSONObject comes back, so every optString above yields "" and its fallback applies.
        val payload = idToken.split(*charArrayOf()).getOrNull(1) ?: return JSONObject()
        return runCatching {
            // Pads the payload to a multiple of four for Base64, so a length of 10 gets two "="
            // and a length of 12 gets none.
            val normalized = payload + "=".repeat((4 - payload.length % 4) % 4)
            JSONObject(String(Base64.decode(normalized, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        }.getOrDefault(JSONObject())
    }

    private fun String.toUserIdSlug(): String {
        // Lowercases with the root locale, keeps at most 72 characters and uses "account" when
        // nothing is left.
        return lowercase(Locale.ROOT)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
            .take(72)
            .ifBlank { "account" }
    }
}

fun Throwable.toAuthMessage(): String {
    return when (this) {
        is GetCredentialException -> "Google sign-in was cancelled, or no Google account is available on this phone."
        else -> message ?: "Could not sign in with Google."
    }
}
