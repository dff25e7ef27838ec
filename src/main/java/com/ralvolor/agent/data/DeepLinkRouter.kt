/*
 * Turns incoming Android intents into pending values held in state flows, which screens observe
 * and then clear through the consume methods. handle sends VIEW intents to handleUri, which
 * matches on the URI host first and falls back to the first path segment. It copies SEND extras
 * into the shared text and stream flows. Each pending value stays set until its consume call, and
 * because StateFlow hands its current value to every new collector, an unconsumed value is seen
 * again on re-collection.
 */
package com.ralvolor.agent.data

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Tiny in-process event bus so external intents can route the user into a
// specific screen.
object DeepLinkRouter {
    private val _pendingSessionId = MutableStateFlow<String?>(null)
    val pendingSessionId: StateFlow<String?> = _pendingSessionId.asStateFlow()

    private val _pendingInviteCode = MutableStateFlow<String?>(null)
    val pendingInviteCode: StateFlow<String?> = _pendingInviteCode.asStateFlow()

    // Action.SEND received from another app (text or stream).
    private val _sharedText = MutableStateFlow<String?>(null)
    val sharedText: StateFlow<String?> = _sharedText.asStateFlow()
    private val _sharedStreamUri = MutableStateFlow<Uri?>(null)
    val sharedStreamUri: StateFlow<Uri?> = _sharedStreamUri.asStateFlow()

    // Deep links that start a new session or a voice call.
    private val _pendingNewSession = MutableStateFlow(false)
    val pendingNewSession: StateFlow<Boolean> = _pendingNewSession.asStateFlow()
    private val _pendingVoiceCall = MutableStateFlow(false)
    val pendingVoiceCall: StateFlow<Boolean> = _pendingVoiceCall.asStateFlow()

    // Routes shared content (ACTION_SEND) and deep links (ACTION_VIEW) into
    // the pending flows above.
    fun handle(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                intent.data?.let { uri ->
                    handleUri(uri)
                }
            }
            Intent.ACTION_SEND -> {
                // Text and stream are set independently, so a SEND carrying only one leaves the
                // other's earlier value in place until consumeShare.
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { _sharedText.value = it }
                @Suppress("DEPRECATION")
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                uri?.let { _sharedStreamUri.value = it }
            }
        }
    }

    private fun handleUri(uri: Uri) {
        val segs = uri.pathSegments.orEmpty()
        when {
            // Host checks win over path checks: host session with path /abc yields id abc, while
            // any other host with path /session/abc reaches the path-form branch and also yields
            // abc.
            uri.host == "new" -> _pendingNewSession.value = true
            uri.host == "call" -> _pendingVoiceCall.value = true
            // A host match with no path segment sets nothing and still ends the when, so the path
            // forms are not tried.
            uri.host == "session" -> segs.firstOrNull()?.let { _pendingSessionId.value = it }
            uri.host == "invite" -> segs.firstOrNull()?.let { _pendingInviteCode.value = it }
            // Path forms: <scheme>://<host>/session/<id>
            segs.firstOrNull() == "session" -> segs.getOrNull(1)?.let { _pendingSessionId.value = it }
            segs.firstOrNull() == "invite" -> segs.getOrNull(1)?.let { _pendingInviteCode.value = it }
        }
    }

    /**
     * While a flag is still true, another matching deep link writes the same value and StateFlow
     * emits nothing new, so two links before one consume act as one.
     */
    fun consumeNewSession() { _pendingNewSession.value = false }
    fun consumeVoiceCall() { _pendingVoiceCall.value = false }

    /**
     * Lets in-app code open a session through the same pending flow that deep links use.
     */
    fun openSession(sessionId: String) { _pendingSessionId.value = sessionId }
    fun consumeSession() { _pendingSessionId.value = null }
    fun consumeInvite() { _pendingInviteCode.value = null }
    /**
     * Both share values are cleared together, so a SEND with text and stream is consumed as a
     * single share.
     */
    fun consumeShare() {
        _sharedText.value = null
        _sharedStreamUri.value = null
    }
}
