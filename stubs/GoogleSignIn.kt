package stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stand-in for Google sign-in on the device: a credential provider that androidx.credentials
 * finds under Robolectric and that answers every request with a Google ID token for the stand-in
 * account ([EMAIL], [NAME]).
 *
 * On SDK 34+ the library first uses the platform credential service; Robolectric answers that
 * one with a null binder that never calls back, so a sign-in would wait forever. [install] turns
 * the platform service off, which makes the library fall back to a provider named in the app's
 * package services (meta-data `androidx.credentials.CREDENTIAL_PROVIDER_KEY`), and registers
 * [StandInCredentialProvider] there. Robolectric resets both after each test, so a test that signs
 * in natively calls [install] first; with `withAccount = false` no provider is registered and the
 * sign-in ends in the library's "no provider" error.
 */
object GoogleSignIn {
    const val EMAIL = "sam@example.com"
    const val NAME = "Sam Tester"
    const val SUBJECT = "104200000000000000001"

    fun install(context: Context, withAccount: Boolean = true) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        if (!withAccount) return
        val provider = StandInCredentialProvider::class.java.name
        Shadows.shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = provider
            applicationInfo = context.applicationInfo
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider) }
        })
    }

    /** An unsigned JWT with the account's claims, as an ID token's payload is read. */
    fun idToken(): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: String) = encoder.encodeToString(json.toByteArray())
        val issued = now() / 1000
        return part("""{"alg":"none","typ":"JWT"}""") + "." +
            part("""{"iss":"stand-in","aud":"stand-in-client","sub":"$SUBJECT","email":"$EMAIL","email_verified":true,"name":"$NAME","iat":$issued,"exp":${issued + 3600}}""") +
            ".stand-in"
    }
}

/** The provider [GoogleSignIn.install] registers; the library builds it with the app's context. */
class StandInCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val credential = GoogleIdTokenCredential.Builder()
            .setId(GoogleSignIn.EMAIL)
            .setIdToken(GoogleSignIn.idToken())
            .setDisplayName(GoogleSignIn.NAME)
            .setGivenName(GoogleSignIn.NAME.substringBefore(' '))
            .setFamilyName(GoogleSignIn.NAME.substringAfter(' '))
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in only signs in.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
