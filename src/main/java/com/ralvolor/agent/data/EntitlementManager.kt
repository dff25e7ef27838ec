/*
 * Keeps the user's weekly turn quota as observable state, starting from an unlimited "pro"
 * placeholder. load restores the last cached server JSON, refreshAsync fetches a fresh response,
 * publishes it and writes the cache, and noteTurnConsumed decrements locally before re-syncing.
 * The derived getters each read the current snapshot in _state. hasLoaded and showPaywall are
 * separate flags that UI code can observe.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.appJson
import com.ralvolor.agent.core.clusterHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Quota model backed by the cluster `/api/entitlement` endpoint.
 *
 *  • The raw plan id is kept in [state]; tier gating goes through [AppTier].
 */
object EntitlementManager {
    private const val CACHE_KEY = "entitlement_cache_v1"

    /**
     * Launched work runs on the main dispatcher, and SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only refresh tracks its job here; the re-sync launched by noteTurnConsumed is not cancelled
     * by a later refresh.
     */
    private var refreshJob: Job? = null

    // ── Published state ────────────────────────────────────────────────────
    private val _state = MutableStateFlow(EntitlementResponse(plan = "pro", unlimited = true))
    /**
     * Until load or a refresh succeeds, this holds the unlimited placeholder rather than real
     * quota.
     */
    val state: StateFlow<EntitlementResponse> = _state.asStateFlow()

    private val _hasLoaded = MutableStateFlow(false)
    val hasLoaded: StateFlow<Boolean> = _hasLoaded.asStateFlow()

    private val _showPaywall = MutableStateFlow(false)
    val showPaywall: StateFlow<Boolean> = _showPaywall.asStateFlow()

    // ── Derived ────────────────────────────────────────────────────────────
    /** Tier resolved from the raw plan id. */
    val plan: AppTier get() = AppTier.from(_state.value.plan)
    val isPro: Boolean get() = plan == AppTier.PRO

    val weekLimit: Int get() = _state.value.weekLimit
    val weekUsed: Int get() = _state.value.weekUsed
    val weekRemaining: Int get() = _state.value.weekRemaining
    val unlimited: Boolean get() = _state.value.unlimited

    /**
     * Before any data has loaded, turns are always allowed.
     */
    val canStartTurn: Boolean get() =
        if (!_hasLoaded.value) true else unlimited || weekRemaining > 0

    /**
     * For example, 3 used of 10 gives 0.3, 12 of 10 is clamped to 1.0, and a limit of 0 gives 0.
     */
    val usageFraction: Float get() =
        if (weekLimit > 0) (weekUsed.toFloat() / weekLimit.toFloat()).coerceIn(0f, 1f)
        else 0f

    fun load() {
        // With no cached value this returns early, leaving hasLoaded false; a cache that fails to
        // decode is silently ignored.
        val raw = Prefs.stringOrNull(CACHE_KEY) ?: return
        try {
            _state.value = appJson.decodeFromString(EntitlementResponse.serializer(), raw)
            _hasLoaded.value = true
        } catch (_: Throwable) {}
    }

    fun presentPaywall() { _showPaywall.value = true }
    fun dismissPaywall() { _showPaywall.value = false }

    fun refresh(userId: String) {
        if (userId.isEmpty()) return
        // Cancelling the previous job means only the latest refresh runs to completion.
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshAsync(userId) }
    }

    /** Like [refresh] but awaits completion; returns true on success. */
    suspend fun refreshAsync(userId: String): Boolean {
        if (userId.isEmpty()) return false
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/entitlement?userId=${Http.encode(userId)}")
            .clusterHeaders()
            .get()
            .build()
        return try {
            val raw = Http.text(request, "Load plan")
            val resp = appJson.decodeFromString(EntitlementResponse.serializer(), raw)
            _state.value = resp
            _hasLoaded.value = true
            // The raw text is cached only after it has decoded successfully.
            Prefs.put(CACHE_KEY, raw)
            true
        } catch (_: Throwable) { false }
    }

    /** Bump the local used counter optimistically before the server catches up. */
    fun noteTurnConsumed(userId: String) {
        if (!unlimited) {
            val cur = _state.value
            // For example, a limit of 10 with 4 used becomes 5 used and 5 remaining, never below
            // 0.
            _state.value = cur.copy(
                weekUsed = cur.weekUsed + 1,
                weekRemaining = (cur.weekLimit - cur.weekUsed - 1).coerceAtLeast(0),
            )
        }
        // Re-sync with the server after a short delay.
        scope.launch {
            // The server result replaces the optimistic values once it arrives.
            delay(1_200)
            refreshAsync(userId)
        }
    }
}
