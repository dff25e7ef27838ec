/*
 * Holds the signed-in account as a set of state flows. load() restores the flows from Prefs, and
 * persist() writes them back after each change. The object also calls the cluster hub over HTTP
 * for sign-in, registration, nodes, friends, invites and account deletion. There are two sign-in
 * paths: native Google sign-in copies fields from an account object, and the browser flow starts a
 * device-code session, opens the login page and polls until the hub returns a token. Both paths
 * then call registerWithBackend, which may replace the local user id with the one the hub returns.
 * Most network methods return false, null or an empty list on failure rather than throwing, and
 * signOut resets every field and removes the stored keys.
 */
package com.ralvolor.agent.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.appJson
import com.ralvolor.agent.core.clusterHeaders
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

// App-wide auth state and cluster account calls.
object AuthManager {
    /**
     * The raw string is what persist() stores and what request bodies send under "provider".
     */
    enum class Provider(val raw: String) {
        GOOGLE("google"), APPLE("apple"), TEST("test");

        companion object {
            /**
             * An unknown or missing raw value falls back to GOOGLE, so a removed stored provider
             * restores as Google.
             */
            fun from(raw: String?) = entries.firstOrNull { it.raw == raw } ?: GOOGLE
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The Main dispatcher means
     * launched work starts on the main thread, so the flows it sets are updated there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Each private mutable flow is exposed read-only, so only this object can change the account
     * state.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn = _isLoggedIn.asStateFlow()
    private val _userId = MutableStateFlow("")
    val userId = _userId.asStateFlow()
    private val _displayName = MutableStateFlow("")
    val displayName = _displayName.asStateFlow()
    private val _email = MutableStateFlow("")
    val email = _email.asStateFlow()
    private val _pictureUrl = MutableStateFlow<String?>(null)
    val pictureUrl = _pictureUrl.asStateFlow()
    private val _provider = MutableStateFlow(Provider.GOOGLE)
    val provider = _provider.asStateFlow()
    private val _isSigningIn = MutableStateFlow(false)
    val isSigningIn = _isSigningIn.asStateFlow()
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()
    private val _isDeletingAccount = MutableStateFlow(false)
    val isDeletingAccount = _isDeletingAccount.asStateFlow()

    /**
     * Set only by refreshOneLiner and cleared by signOut.
     */
    private val _oneLiner = MutableStateFlow<OneLinerResponse?>(null)
    val oneLiner = _oneLiner.asStateFlow()

    /**
     * Plain getter over the same value as userId, for callers that want the current id rather than
     * a flow.
     */
    val clusterUserId: String get() = _userId.value
    /**
     * Read from Prefs on every access. Only the browser flow writes it, and signOut removes it.
     */
    val sessionToken: String? get() = Prefs.stringOrNull(Keys.SESSION_TOKEN)

    /**
     * Must run before the flows are read, because until then they hold their defaults: false,
     * empty strings, null and GOOGLE.
     */
    fun load() {
        _isLoggedIn.value = Prefs.bool(Keys.IS_LOGGED_IN)
        _userId.value = Prefs.string(Keys.USER_ID)
        _displayName.value = Prefs.string(Keys.DISPLAY_NAME)
        _email.value = Prefs.string(Keys.EMAIL)
        _pictureUrl.value = Prefs.stringOrNull(Keys.PICTURE)
        _provider.value = Provider.from(Prefs.stringOrNull(Keys.PROVIDER))
        // A stored logged-in flag with no user id counts as broken state and is fully cleared
        // through signOut.
        if (_isLoggedIn.value && _userId.value.isEmpty()) signOut()
    }

    /**
     * The ID token and the session token are not written here; the sign-in paths store them
     * directly.
     */
    private fun persist() {
        Prefs.put(Keys.IS_LOGGED_IN, _isLoggedIn.value)
        Prefs.put(Keys.USER_ID, _userId.value)
        Prefs.put(Keys.DISPLAY_NAME, _displayName.value)
        Prefs.put(Keys.EMAIL, _email.value)
        Prefs.put(Keys.PROVIDER, _provider.value.raw)
        // A null picture writes nothing, so an earlier stored URL stays until signOut removes the
        // key.
        _pictureUrl.value?.let { Prefs.put(Keys.PICTURE, it) }
    }

    fun clearError() { _authError.value = null }

    /**
     * Example: "  Ana " trims to "Ana". Blank input, or a name equal to the current one, returns
     * without saving or calling the hub.
     */
    fun updateDisplayName(name: String) {
        val cleaned = name.trim()
        if (cleaned.isEmpty() || cleaned == _displayName.value) return
        _displayName.value = cleaned
        persist()
        // Re-registration runs in the background and its result is ignored, so the local name
        // stays even if the hub rejects it.
        scope.launch { updateDisplayNameRegistration() }
    }

    /** Re-register with the backend so it picks up the updated display name. */
    private suspend fun updateDisplayNameRegistration() {
        // No name-only request is made; the whole registration is sent again.
        registerWithBackend()
    }

    /**
     * True after loginAsTestUser, or after load restores a stored "test" provider.
     */
    fun isTestUser(): Boolean = _provider.value == Provider.TEST

    // ---- Google (native) ----
    suspend fun completeNativeGoogleSignIn(account: GoogleAccount): Boolean {
        // Local fields and the logged-in flag are set before the hub is contacted. A rejected
        // registration therefore returns false with an error message while the user stays signed
        // in locally.
        _isSigningIn.value = true
        _authError.value = null
        return try {
            _userId.value = account.userId
            _displayName.value = account.displayName
            _email.value = account.email
            _pictureUrl.value = account.pictureUrl
            _provider.value = Provider.GOOGLE
            // Stored straight to Prefs; registerWithBackend reads both back for the request body.
            Prefs.put(Keys.ID_TOKEN, account.idToken)
            Prefs.put(Keys.PROVIDER_USER_ID, account.providerUserId)
            _isLoggedIn.value = true
            persist()
            val registered = registerWithBackend()
            if (!registered) _authError.value = "Signed in, but the cluster did not accept the account yet."
            registered
        } catch (e: Throwable) {
            // Errors thrown during the steps above become the message, and the fields already set
            // are not rolled back.
            _authError.value = e.message ?: "Could not sign in with Google."
            false
        } finally {
            _isSigningIn.value = false
        }
    }

    // ---- Browser sign-in (desktop-login flow) ----
    private var browserLoginJob: Job? = null

    /**
     * The guard drops a second call while any sign-in is running. The flag is set before
     * launching, so a quick second call starts no second flow.
     */
    fun startBrowserLogin(context: Context, provider: Provider) {
        if (_isSigningIn.value) return
        _isSigningIn.value = true
        _authError.value = null
        // Cancelling an old job has no effect when that job has already finished.
        browserLoginJob?.cancel()
        browserLoginJob = scope.launch { runBrowserLogin(provider, context) }
    }

    /**
     * Full browser-login flow: call the backend to request a device code, open
     * the browser to the login page, and then poll the backend until the user
     * finishes sign-in.
     */
    private suspend fun runBrowserLogin(provider: Provider, context: Context) {
        try {
            // The order matters: polling sends the device code from the start call, and it can
            // only succeed once the user has the login page open.
            val credential = beginBrowserLogin(provider)
            openBrowser(context, credential.loginUrl)
            val resolved = pollBrowserLogin(credential.deviceCode, credential.pollIntervalMs)

            _userId.value = resolved.userId
            // Example: a blank name with email "sam@host" gives "sam". A blank name and a blank
            // email give the fixed fallback text.
            val resolvedName = resolved.displayName.ifBlank {
                resolved.email.substringBefore('@').ifBlank { "iMake user" }
            }
            _displayName.value = resolvedName
            _email.value = resolved.email
            _provider.value = provider
            Prefs.put(Keys.SESSION_TOKEN, resolved.token)
            // The flag is set only after the token and profile fields are stored.
            _isLoggedIn.value = true
            persist()
            // The registration result is ignored here, so a hub rejection leaves the user signed
            // in with no error shown.
            registerWithBackend()
        } catch (t: CancellationException) {
            // Let coroutine cancellation propagate.
            throw t
        } catch (t: Throwable) {
            // Errors without a message still show a generic text.
            _authError.value = t.message ?: "Sign-in failed."
        } finally {
            // Runs on success, error and cancellation, so the signing-in flag is always cleared.
            _isSigningIn.value = false
        }
    }

    /**
     * Unlike signOut, this keeps stored account fields; it only stops the flow and clears the
     * signing-in flag.
     */
    fun cancelBrowserLogin() {
        browserLoginJob?.cancel()
        browserLoginJob = null
        _isSigningIn.value = false
    }

    /**
     * Holds the hub's answer to the start call; the credential below is the final account returned
     * by polling.
     */
    private data class BrowserLoginSession(val deviceCode: String, val loginUrl: String, val pollIntervalMs: Long)
    private data class BrowserLoginCredential(val token: String, val userId: String, val displayName: String, val email: String)

    private suspend fun beginBrowserLogin(provider: Provider): BrowserLoginSession {
        val body = buildJsonObject {
            put("platform", "android")
            put("provider", provider.raw)
        }
        /**
         * Starts a device-code session that names the platform and the chosen provider.
         */
        val request = Request.Builder()
            .url(url = "${AppEnvironment.CLUSTER_HUB_URL}/api/desktop-login/start")
            .clusterHeaders()
            .post(Http.jsonBody(body.toString()))
            .build()
        /**
         * Any network or parse failure is replaced by one user-facing message, so raw error text
         * never reaches authError from this step.
         */
        val json = runCatching { Http.obj(request, "Start sign-in") }
            .getOrElse {
                // A cancelled sign-in stays a cancellation, not a failure to report.
                if (it is CancellationException) throw it
                throw IllegalStateException("Couldn't start sign-in. Check your connection and try again.")
            }
        /**
         * Both fields are required. A missing or blank value fails with the same message as a
         * network error.
         */
        val deviceCode = json["deviceCode"].asStringOrNull()
        val loginUrl = json["loginUrl"].asStringOrNull()
        if (deviceCode.isNullOrBlank() || loginUrl.isNullOrBlank()) {
            throw IllegalStateException("Couldn't start sign-in. Check your connection and try again.")
        }
        /**
         * A missing or non-integer poll interval falls back to 1500 ms.
         */
        return BrowserLoginSession(deviceCode, loginUrl, json["pollIntervalMs"].asIntOrNull()?.toLong() ?: 1500)
    }

    /**
     * A Custom Tab with a title is tried first. If its launch throws, a plain VIEW intent is used
     * instead, and an exception there ends sign-in with its message.
     */
    private fun openBrowser(context: Context, url: String) {
        val intent = CustomTabsIntent.Builder().setShowTitle(true).build()
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity context.
        intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { intent.launchUrl(context, Uri.parse(url)) }
            .onFailure { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    private suspend fun pollBrowserLogin(deviceCode: String, intervalMs: Long): BrowserLoginCredential {
        // The ten-minute deadline is measured by wall-clock time from the first poll setup.
        val deadline = System.currentTimeMillis() + 10 * 60_000L
        val url = "${AppEnvironment.CLUSTER_HUB_URL}/api/desktop-login/poll?deviceCode=${Http.encode(deviceCode)}"
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before every poll, including the first. Intervals below 500 ms are
            // raised to 500: a 200 ms interval becomes 500, while the 1500 ms default stays, which
            // gives about 400 polls before the deadline.
            delay(intervalMs.coerceAtLeast(500))
            val request = Request.Builder().url(url).clusterHeaders().get().build()
            // A failed or unreadable poll is skipped and retried after the next wait, so a short
            // network drop does not end sign-in.
            val json = runCatching { Http.obj(request, "Check sign-in") }.getOrNull() ?: continue
            // Any other status, or a missing one, keeps the loop polling until the deadline.
            when (json["status"].asStringOrNull()) {
                "authenticated" -> {
                    val token = json["token"].asStringOrNull().orEmpty()
                    val uid = json["userId"].asStringOrNull().orEmpty()
                    // The token and user id are required. Name and email may be empty;
                    // runBrowserLogin gives them fallbacks.
                    if (token.isBlank() || uid.isBlank()) throw IllegalStateException("Sign-in returned an invalid account.")
                    return BrowserLoginCredential(token, uid, json["displayName"].asStringOrNull().orEmpty(), json["email"].asStringOrNull().orEmpty())
                }
                "expired", "failed" -> throw IllegalStateException(json["error"].asStringOrNull() ?: "Sign-in did not complete.")
                else -> Unit
            }
        }
        throw IllegalStateException("Sign-in timed out. Please try again.")
    }

    // ---- Registration ----
    suspend fun registerWithBackend(): Boolean {
        // An empty id returns false without any network call.
        val uid = _userId.value
        if (uid.isEmpty()) return false
        // The Google-only fields stay null for other providers.
        val providerUserId = Prefs.stringOrNull(Keys.PROVIDER_USER_ID)
        val googleUserId = Prefs.stringOrNull(Keys.PROVIDER_USER_ID)
            .takeIf { _provider.value == Provider.GOOGLE }
        val idToken = Prefs.stringOrNull(Keys.ID_TOKEN)
            .takeIf { _provider.value == Provider.GOOGLE }
        // The arguments are positional, so their order must match RegisterUserRequest's
        // constructor.
        val req = RegisterUserRequest(
            uid,
            _displayName.value,
            _email.value,
            _provider.value.raw,
            providerUserId,
            googleUserId,
            idToken,
        )
        val body = appJson.encodeToString(RegisterUserRequest.serializer(), req)
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/users/register")
            .clusterHeaders().post(Http.jsonBody(body)).build()
        return runCatching {
            val text = Http.text(request, "Register")
            val resp = Http.json.decodeFromString(RegisterUserResponse.serializer(), text)
            // Example: with local id "abc", a response userId of "u-9" replaces and persists the
            // id, so later calls use "u-9". A null or blank userId keeps "abc".
            val canonical = resp.userId?.takeIf { it.isNotBlank() }
            if (canonical != null && canonical != _userId.value) {
                _userId.value = canonical
                persist()
            }
            // Success means the request and the decode both ran without throwing; any thrown error
            // gives false.
            true
        }.getOrDefault(false)
    }

    /**
     * An empty id and any failure both give an empty list, so callers cannot tell a failure from
     * having no nodes.
     */
    suspend fun fetchUserNodes(): List<UserNode> {
        val uid = _userId.value
        if (uid.isEmpty()) return emptyList()
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/users/nodes?userId=${Http.encode(uid)}")
            .clusterHeaders().get().build()
        return runCatching {
            val text = Http.text(request, "Load computers")
            Http.json.decodeFromString(ListSerializer(UserNode.serializer()), text)
        }.getOrDefault(emptyList())
    }

    suspend fun refreshOneLiner(): OneLinerResponse? {
        val uid = _userId.value
        if (uid.isEmpty()) return null
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/users/one-liner?userId=${Http.encode(uid)}")
            .clusterHeaders().get().build()
        val resp = runCatching {
            val text = Http.text(request, "Load setup command")
            Http.json.decodeFromString(OneLinerResponse.serializer(), text)
        }.getOrNull()
        // A failure also stores null, which clears any earlier command.
        _oneLiner.value = resp
        return resp
    }

    /**
     * The current user id is sent as it is, even when empty; no check is made first.
     */
    suspend fun unregisterNode(nodeId: String): Boolean {
        val body = buildJsonObject {
            put("nodeId", nodeId)
            put("userId", _userId.value)
        }
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/cluster/unregister")
            .clusterHeaders().post(Http.jsonBody(body.toString())).build()
        // The response body is discarded; success only means Http.text returned without throwing.
        return runCatching { Http.text(request, "Unlink computer"); true }.getOrDefault(false)
    }

    // ---- Friends / invites ----
    suspend fun fetchFriends(): List<Friend> {
        // Same pattern as fetchUserNodes: an empty id or any failure gives an empty list.
        val uid = _userId.value
        if (uid.isEmpty()) return emptyList()
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/friends?userId=${Http.encode(uid)}")
            .clusterHeaders().get().build()
        return runCatching {
            val text = Http.text(request, "Load friends")
            Http.json.decodeFromString(ListSerializer(Friend.serializer()), text)
        }.getOrDefault(emptyList())
    }

    suspend fun fetchInvites(): List<ClusterInvite> {
        // An empty id or any failure gives an empty list.
        val uid = _userId.value
        if (uid.isEmpty()) return emptyList()
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/invites?userId=${Http.encode(uid)}")
            .clusterHeaders().get().build()
        return runCatching {
            val text = Http.text(request, "Load invites")
            Http.json.decodeFromString(ListSerializer(ClusterInvite.serializer()), text)
        }.getOrDefault(emptyList())
    }

    /**
     * The nodeId key is left out of the body when null, and maxUses defaults to one.
     */
    suspend fun createInvite(nodeId: String? = null, maxUses: Int = 1): CreateInviteResponse? {
        val body = buildJsonObject {
            put("userId", _userId.value)
            put("maxUses", maxUses)
            nodeId?.let { put("nodeId", it) }
        }
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/invites")
            .clusterHeaders().post(Http.jsonBody(body.toString())).build()
        return runCatching {
            val text = Http.text(request, "Create invite")
            Http.json.decodeFromString(CreateInviteResponse.serializer(), text)
        }.getOrNull()
    }

    /**
     * Returns null on any failure. The current id is sent without an emptiness check.
     */
    suspend fun redeemInvite(code: String): RedeemInviteResponse? {
        val body = buildJsonObject {
            put("userId", _userId.value)
            put("code", code)
        }
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/invites/redeem")
            .clusterHeaders().post(Http.jsonBody(body.toString())).build()
        return runCatching {
            val text = Http.text(request, "Redeem invite")
            Http.json.decodeFromString(RedeemInviteResponse.serializer(), text)
        }.getOrNull()
    }

    // ---- Sign out / delete ----
    fun signOut() {
        // The running browser flow is cancelled first, so it stops rather than going on to sign in
        // the account being cleared.
        browserLoginJob?.cancel()
        browserLoginJob = null
        _isSigningIn.value = false
        // Unlink this device's push token from the account that is signing out.
        val priorUserId = _userId.value
        val deviceToken = Prefs.stringOrNull("fcm_device_token")
        if (priorUserId.isNotEmpty() && !deviceToken.isNullOrEmpty()) {
            scope.launch { signOutDeviceToken(deviceToken, priorUserId) }
        }
        _isLoggedIn.value = false
        _userId.value = ""
        _displayName.value = ""
        _email.value = ""
        _pictureUrl.value = null
        _authError.value = null
        _oneLiner.value = null
        // Removes all nine keys, including the two tokens that persist() never writes.
        listOf(
            Keys.IS_LOGGED_IN, Keys.USER_ID, Keys.DISPLAY_NAME, Keys.EMAIL,
            Keys.PROVIDER, Keys.SESSION_TOKEN, Keys.PICTURE, Keys.ID_TOKEN,
            Keys.PROVIDER_USER_ID,
        ).forEach { Prefs.remove(it) }
        // Also drop the stored cursor proxy token so the next account doesn't inherit it.
        Prefs.remove("cursor_proxy_token_v2")
    }

    /**
     * An empty id returns false without setting the deleting flag.
     */
    suspend fun deleteAccount(): Boolean {
        val uid = _userId.value
        if (uid.isEmpty()) return false
        _isDeletingAccount.value = true
        return try {
            val body = buildJsonObject {
                put("userId", uid)
                put("provider", _provider.value.raw)
                // Each token is added only when one is stored: the session token comes from the
                // browser flow and the ID token from Google sign-in.
                sessionToken?.let { put("sessionToken", it) }
                Prefs.stringOrNull(Keys.ID_TOKEN)?.let { put("identityToken", it) }
            }
            val request = Request.Builder()
                .url("${AppEnvironment.CLUSTER_HUB_URL}/api/users/account")
                .clusterHeaders().delete(Http.jsonBody(body.toString())).build()
            val ok = runCatching { Http.text(request, "Delete account"); true }.getOrDefault(false)
            // Only a successful delete signs out; a failure leaves the account state unchanged.
            if (ok) signOut()
            ok
        } finally {
            _isDeletingAccount.value = false
        }
    }

    /**
     * Unregister [deviceToken] for [previousUserId] with the backend.
     */
    private suspend fun signOutDeviceToken(deviceToken: String, previousUserId: String) {
        // Takes the previous user id as an argument instead of reading the current one.
        unregisterDeviceToken(deviceToken, previousUserId)
    }

    /**
     * Runs the blocking call on the IO dispatcher through Http.client directly and closes the
     * response unread. Any failure is swallowed, so signOut neither waits on nor reports this
     * call.
     */
    private suspend fun unregisterDeviceToken(token: String, userId: String) {
        val body = buildJsonObject {
            put("token", token)
            put("userId", userId)
        }
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/device-token")
            .clusterHeaders().delete(Http.jsonBody(body.toString())).build()
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { Http.client.newCall(request).execute().close() }
        }
    }

    /** Signs in as a local test user. */
    fun loginAsTestUser() {
        // Local only: no hub call and no tokens are involved, and any stored pictureUrl is left as
        // it is.
        _userId.value = "android-test-user"
        _displayName.value = "Test User"
        _email.value = "test@taskhub.example"
        _provider.value = Provider.TEST
        _isLoggedIn.value = true
        persist()
    }

    /**
     * Preference keys for the account fields; signOut removes every one of them.
     */
    private object Keys {
        const val IS_LOGGED_IN = "auth_is_logged_in"
        const val USER_ID = "auth_user_id"
        const val DISPLAY_NAME = "auth_display_name"
        const val EMAIL = "auth_email"
        const val PROVIDER = "auth_provider"
        const val SESSION_TOKEN = "auth_session_token"
        const val PICTURE = "auth_picture_url"
        const val ID_TOKEN = "auth_id_token"
        const val PROVIDER_USER_ID = "auth_provider_user_id"
    }
}
