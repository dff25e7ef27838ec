package com.ralvolor.agent.data

import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.appJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Cluster realtime client for hub state and per-session streaming updates. */
object HubRealtimeService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var socket: WebSocket? = null
    private var pingJob: Job? = null
    private var reconnectJob: Job? = null

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    data class ChunkEvent(
        val sessionId: String,
        val turnNumber: Int,
        val content: String,
        val activityContent: String,
        val done: Boolean,
        val receivedAt: Long = System.currentTimeMillis(),
    )

    private val _chunks = MutableSharedFlow<ChunkEvent>(extraBufferCapacity = 64)
    val chunks: SharedFlow<ChunkEvent> = _chunks.asSharedFlow()

    private val _downloadsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val downloadsChanged: SharedFlow<Unit> = _downloadsChanged.asSharedFlow()

    // Restart countdowns announced by the backend via `restart_countdown`.
    data class CountdownEvent(val seconds: Int, val reason: String)

    private val _countdowns = MutableSharedFlow<CountdownEvent>(extraBufferCapacity = 4)
    val countdowns: SharedFlow<CountdownEvent> = _countdowns.asSharedFlow()

    // Reconnect strategy — while we are "active", we keep retrying until the
    // backend comes back. `isActiveConnection` gates every reopen so a user-
    // initiated disconnect() doesn't immediately spawn a new socket.
    private var isActiveConnection = false

    // User id last sent in an `auth` frame; empty while not authenticated.
    private var authedUserId = ""

    // Session ids the backend should fan chunks out to. When we reconnect, we
    // always replay the latest set of subscriptions so the new socket keeps
    // receiving updates without the UI having to re-subscribe.
    private val subscribed = linkedSetOf<String>()

    fun connect() {
        if (isActiveConnection) {
            refreshAuthentication()
            return
        }
        isActiveConnection = true
        // The user already signed in is authenticated when the new socket reports connected.
        authedUserId = AuthManager.clusterUserId
        openSocket()
    }

    /** Re-authenticate when the user id changed, without restarting an active hub stream. */
    fun refreshAuthentication() {
        val userId = AuthManager.clusterUserId
        if (userId == authedUserId) return
        authedUserId = userId
        if (userId.isEmpty()) return
        send(buildJsonObject {
            put("type", "auth")
            put("userId", userId)
        })
        subscribed.forEach(::subscribeFrame)
    }

    fun disconnect() {
        isActiveConnection = false
        pingJob?.cancel(); pingJob = null
        reconnectJob?.cancel(); reconnectJob = null
        socket?.close(1000, null); socket = null
        _isConnected.value = false
    }

    /** Register + start listening for a per-session update channel. */
    fun subscribe(sessionId: String) {
        subscribed += sessionId
        connect()
        subscribeFrame(sessionId)
    }

    fun unsubscribe(sessionId: String) {
        subscribed -= sessionId
        send(buildJsonObject { put("type", "unsubscribe"); put("sessionId", sessionId) })
    }

    private fun subscribeFrame(sessionId: String) {
        send(buildJsonObject { put("type", "subscribe"); put("sessionId", sessionId) })
    }

    private fun openSocket() {
        val request = Request.Builder().url(AppEnvironment.clusterWebSocketUrl).build()
        socket = Http.client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                scope.launch { handle(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                scope.launch {
                    // A socket already replaced or dropped by disconnect() schedules nothing.
                    if (webSocket !== socket) return@launch
                    _isConnected.value = false
                    scheduleReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                scope.launch {
                    if (webSocket !== socket) return@launch
                    _isConnected.value = false
                    _lastError.value = t.message
                    scheduleReconnect()
                }
            }
        })
        startPinging()
    }

    private fun startPinging() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (true) {
                delay(45_000)
                send(buildJsonObject { put("type", "ping") })
            }
        }
    }

    private fun scheduleReconnect() {
        // Don't spawn a duplicate loop if one is already retrying.
        if (!isActiveConnection || reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            delay(2_000)
            if (isActiveConnection) openSocket()
        }
    }

    private fun send(payload: JsonObject) {
        socket?.send(payload.toString())
    }

    private fun handle(text: String) {
        val body = runCatching { appJson.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when (body["type"].asStringOrNull()) {
            "connected" -> {
                _isConnected.value = true
                // Replay the hub-channel auth and every registered
                // subscription on the new connection.
                if (authedUserId.isNotEmpty()) {
                    send(buildJsonObject {
                        put("type", "auth")
                        put("userId", authedUserId)
                    })
                }
                subscribed.forEach(::subscribeFrame)
            }
            "pong" -> {
                _isConnected.value = true
            }
            "session_chunk" -> {
                val sessionId = body["sessionId"].asStringOrNull() ?: return
                val content = body["content"].asStringOrNull() ?: return
                _chunks.tryEmit(
                    ChunkEvent(
                        sessionId = sessionId,
                        turnNumber = body["turnNumber"].asIntOrNull() ?: 0,
                        content = content,
                        activityContent = body["activityContent"].asStringOrNull() ?: body["activity"].asStringOrNull().orEmpty(),
                        done = body["done"].asBoolOrNull() ?: false,
                    )
                )
            }
            "download_changed" -> {
                // Payload-free notification; only the event itself matters.
                _downloadsChanged.tryEmit(Unit)
            }
            "restart_countdown" -> {
                _countdowns.tryEmit(
                    CountdownEvent(
                        seconds = body["countdownSeconds"].asIntOrNull() ?: 5,
                        reason = body["reason"].asStringOrNull() ?: "The app is being reinstalled",
                    )
                )
            }
            "session_deleted" -> {
                val sessionId = body["sessionId"].asStringOrNull() ?: return
                SessionStore.removeSession(sessionId)
            }
            "session_update" -> {
                // Apply the pushed session document in place.
                val sessionJson = body["session"] ?: return
                runCatching {
                    appJson.decodeFromJsonElement(AgentSession.serializer(), sessionJson)
                }.onSuccess { updated ->
                    SessionStore.applyRealtimeUpdate(updated)
                }
            }
        }
    }
}
