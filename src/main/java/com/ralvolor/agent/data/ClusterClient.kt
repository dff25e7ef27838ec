/*
 * Wraps every HTTP call the app makes to the cluster hub and to single computers, and keeps a few
 * user settings (chosen model, system prompt, hidden and custom servers, last active entry) in
 * StateFlows that are mirrored to Prefs. load() fills the flows from Prefs, and each setter writes
 * both places, so load() should run before the flows are read. A request is built either by
 * request(), using a computer's own base URL and API key, or by hubRequest(), using the hub URL.
 * It is then sent through Http.text or Http.bytes and decoded with appJson, and calls that return
 * a session pass through decodeSession and withNode so the session carries a node id and name. AI
 * send paths check consent first; custom computers get direct JSON or multipart posts, while other
 * entries get presigned uploads followed by a hub call.
 */
package com.ralvolor.agent.data

import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.appJson
import com.ralvolor.agent.core.clusterHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Network client for the cluster hub and for custom computers.
 */
object ClusterClient {

    /**
     * Keys under which Prefs stores each setting; renaming one makes load() stop finding values
     * already saved under the old key.
     */
    private const val MODEL_KEY = "agent_model_id"
    private const val SYSTEM_PROMPT_KEY = "custom_system_prompt"
    private const val HIDDEN_SERVERS_KEY = "hidden_servers_v1"
    private const val CUSTOM_SERVERS_KEY = "custom_servers_v1"
    private const val ACTIVE_ENTRY_KEY = "active_entry_id"

    /**
     * Persisted model. Empty/blank means the backend default is not overridden.
     */
    private val _selectedModel = MutableStateFlow("")
    val selectedModel: StateFlow<String> = _selectedModel.asStateFlow()

    /**
     * Models offered for selection, grouped under a display label; each model string is the value
     * setModel stores and modelOrNull later sends as agentModel.
     */
    val MODEL_GROUPS: List<Pair<String, List<String>>> = listOf(
        "Claude" to listOf("claude-opus-5", "claude-sonnet-5"),
        "GPT" to listOf("gpt-5.6-sol", "gpt-5.6-terra", "gpt-5.6-luna"),
    )
    /** Flat list of all models. Auto is represented by an empty string. */
    val AVAILABLE_MODELS: List<String> = listOf("") + MODEL_GROUPS.flatMap { it.second }

    /**
     * The empty Auto value, or any blank string, is shown as "Auto"; every other value is shown
     * unchanged.
     */
    fun modelLabel(value: String): String = value.ifBlank { "Auto" }

    /**
     * Servers the user added by hand, persisted as one JSON list under CUSTOM_SERVERS_KEY by
     * saveCustomServers.
     */
    private val _customServers = MutableStateFlow<List<CustomServer>>(emptyList())
    val customServers: StateFlow<List<CustomServer>> = _customServers.asStateFlow()

    /**
     * Ids of servers the user chose to hide; toggleServerVisibility flips membership and persists
     * the set as a list.
     */
    private val _hiddenServerIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenServerIds: StateFlow<Set<String>> = _hiddenServerIds.asStateFlow()

    private val _systemPrompt = MutableStateFlow("")
    val systemPrompt: StateFlow<String> = _systemPrompt.asStateFlow()

    /**
     * Restores every setting from Prefs. A stored custom-server list that fails to decode is
     * treated the same as no stored list: both give an empty list instead of an exception, so
     * malformed saved data resets to no custom servers.
     */
    fun load() {
        _selectedModel.value = Prefs.string(MODEL_KEY)
        _systemPrompt.value = Prefs.string(SYSTEM_PROMPT_KEY)
        _hiddenServerIds.value = Prefs.stringList(HIDDEN_SERVERS_KEY).toSet()
        _customServers.value = Prefs.stringOrNull(CUSTOM_SERVERS_KEY)?.let {
            runCatching { appJson.decodeFromString<List<CustomServer>>(it) }.getOrDefault(emptyList())
        } ?: emptyList()
    }

    /**
     * Each setter updates the in-memory flow and then Prefs in the same call, so collectors and
     * the next load() see the same value.
     */
    fun setModel(value: String) { _selectedModel.value = value; Prefs.put(MODEL_KEY, value) }
    fun setSystemPrompt(value: String) { _systemPrompt.value = value; Prefs.put(SYSTEM_PROMPT_KEY, value) }

    /**
     * Replaces the whole list rather than merging, so callers must pass the complete list they
     * want kept.
     */
    fun saveCustomServers(servers: List<CustomServer>) {
        _customServers.value = servers
        Prefs.put(CUSTOM_SERVERS_KEY, appJson.encodeToString(servers))
    }

    /**
     * remove returns false when the id was absent, and only then is it added, so a hidden id
     * becomes visible and a visible one becomes hidden. Working on a copy and assigning it back
     * gives the StateFlow a new, unequal value, so collectors are notified.
     */
    fun toggleServerVisibility(id: String) {
        val current = _hiddenServerIds.value.toMutableSet()
        if (!current.remove(id)) current.add(id)
        _hiddenServerIds.value = current
        Prefs.putStringList(HIDDEN_SERVERS_KEY, current.toList())
    }

    /**
     * The active entry is kept only in Prefs, not in a flow; lastActiveEntryId reads it back
     * directly from Prefs on each call.
     */
    fun rememberActiveEntry(id: String) { Prefs.put(ACTIVE_ENTRY_KEY, id) }
    fun lastActiveEntryId(): String? = Prefs.stringOrNull(ACTIVE_ENTRY_KEY)

    // ---- request plumbing ----

    private val userId: String get() = AuthManager.clusterUserId

    /**
     * Blocks requests that forward data to an AI model until the user has given consent.
     * Every AI send path calls through here before the network request is built.
     */
    private fun requireAiDataSharingConsent() {
        // Throws instead of returning a flag, so a send path cannot reach the network without
        // consent. The current consent value is read at call time.
        if (!ConsentStore.hasConsent.value) throw ConsentRequiredException()
    }

    /** The chat model to send on each request; null means let the backend decide. */
    private fun modelOrNull(override: String?): String? = (override ?: _selectedModel.value).ifBlank { null }

    /**
     * Targets one computer: the URL is the entry's baseUrl plus whatever readPath maps the path
     * to, and clusterHeaders receives the entry's apiKey. Any method string other than GET, PATCH,
     * PUT or DELETE is sent as POST. A missing body on PATCH, PUT or POST becomes an empty body
     * string, and DELETE carries a body only when one is given.
     */
    private fun request(
        entry: ServerEntry,
        path: String,
        method: String = "GET",
        body: String? = null,
    ): Request {
        val builder = Request.Builder()
            .url("${entry.baseUrl}${entry.readPath(path)}")
            .clusterHeaders(entry.apiKey)
        return when (method) {
            "GET" -> builder.get()
            "PATCH" -> builder.patch(Http.jsonBody(body ?: ""))
            "PUT" -> builder.put(Http.jsonBody(body ?: ""))
            "DELETE" -> if (body != null) builder.delete(Http.jsonBody(body)) else builder.delete()
            else -> builder.post(Http.jsonBody(body ?: ""))
        }.build()
    }

    /**
     * Same shape as request(), but aimed at the hub URL with clusterHeaders called without a key;
     * only GET and DELETE are distinguished, and every other method string is sent as POST.
     */
    private fun hubRequest(path: String, method: String = "GET", body: String? = null): Request {
        val builder = Request.Builder().url("${AppEnvironment.CLUSTER_HUB_URL}$path").clusterHeaders()
        return when (method) {
            "GET" -> builder.get()
            "DELETE" -> if (body != null) builder.delete(Http.jsonBody(body)) else builder.delete()
            else -> builder.post(Http.jsonBody(body ?: ""))
        }.build()
    }

    // ---- computers / fleet ----

    suspend fun fetchClusterNodes(): List<ClusterNode> {
        // The userId filter is added only when a user id is known, and the id is passed through
        // Http.encode before it is placed in the query.
        val query = if (userId.isEmpty()) "" else "?userId=${Http.encode(userId)}"
        val body = Http.text(hubRequest("/api/cluster/nodes$query"), "Load computers")
        // Decode errors are not caught here, so a malformed node list reaches the caller as an
        // exception.
        return appJson.decodeFromString(body)
    }

    /**
     * Any failure, whether in the request or in decoding, becomes null, so callers treat null as
     * status unavailable.
     */
    suspend fun fetchClusterStatus(): ClusterStatus? = runCatching {
        val body = Http.text(hubRequest("/api/cluster/status"), "Load cluster status")
        appJson.decodeFromString<ClusterStatus>(body)
    }.getOrNull()

    // ---- sessions ----

    suspend fun fetchSessions(entry: ServerEntry): List<AgentSession> {
        // Accepts either a bare JSON array of sessions or an object with a "sessions" array. If
        // the array parse fails and the object has no such key, the result is empty; a body that
        // is not a JSON object still throws from parseToJsonElement or jsonObject.
        val body = Http.text(request(entry, "/api/sessions"), "Load sessions")
        val list: List<AgentSession> = runCatching {
            appJson.decodeFromString<List<AgentSession>>(body)
        }.getOrElse {
            val envelope = appJson.parseToJsonElement(body).jsonObject["sessions"] ?: return emptyList()
            appJson.decodeFromJsonElement(envelope)
        }
        // Node id and name come from the entry only where the server left them null.
        return list.map { it.withNode(entry) }
    }

    suspend fun fetchAllSessions(): List<AgentSession> {
        // Without a user id, the hub is not called at all. A body that does not decode as a
        // session list gives an empty list, while anything Http.text throws is not caught here.
        if (userId.isEmpty()) return emptyList()
        val body = Http.text(
            hubRequest("/api/sessions/all?nodeType=all&userId=${Http.encode(userId)}"),
            "Load sessions",
        )
        return runCatching { appJson.decodeFromString<List<AgentSession>>(body) }.getOrDefault(emptyList())
    }

    suspend fun fetchSessionDetail(
        id: String,
        entry: ServerEntry,
        limit: Int? = null,
        before: Int? = null,
    ): AgentSession {
        // Builds the optional paging query. Example: limit=20 and before=null give "limit=20", so
        // the path becomes /api/sessions/<id>?limit=20; with both null, no "?" is appended.
        val query = listOfNotNull(limit?.let { "limit=$it" }, before?.let { "before=$it" }).joinToString("&")
        val path = "/api/sessions/$id" + if (query.isEmpty()) "" else "?$query"
        val body = Http.text(request(entry, path), "Load session")
        val decoded = decodeSession(body, entry.nodeId)
        // Pull the persisted transcript (user + assistant per turn); keep whichever is richer.
        val persisted = fetchPersistedPage(id, decoded, limit, before)
        // The persisted page replaces the computer's response only when it has strictly more
        // messages; on a tie, or when the history fetch returned null, the computer's own decoded
        // session is kept.
        val merged = if (persisted != null && persisted.messages.size > decoded.messages.size) persisted else decoded
        return merged.withNode(entry)
    }

    /**
     * Rebuilds a page from the hub's stored transcript and pages it by whole turns, keeping every
     * other field of the summary. Any failure returns null, which makes fetchSessionDetail fall
     * back to the computer's copy.
     */
    private suspend fun fetchPersistedPage(
        sessionId: String,
        summary: AgentSession,
        limit: Int?,
        before: Int?,
    ): AgentSession? = runCatching {
        // The full history is fetched every time, and limit and before are applied locally below.
        // Blank messages are dropped before indices are assigned, so a fallback position counts
        // only non-blank messages. Within a turn, the user message sorts before the assistant
        // reply, and ties are broken by timestamp.
        val body = Http.text(
            hubRequest("/api/sessions/${Http.encode(sessionId)}/messages"),
            "Load history",
        )
        // Messages without a turn number fall back to their 1-based position.
        val adapted = appJson.decodeFromString<List<GatewayChatMessage>>(body)
            .filter { it.content.isNotBlank() }
            .mapIndexed { index, item -> (item.turnNumber ?: (index + 1)) to item.toChatMessage() }
            .sortedWith(
                compareBy<Pair<Int, ChatMessage>>(
                    { it.first },
                    { if (it.second.isUser) 0 else 1 },
                    { it.second.timestampMillis },
                ),
            )
        // Example: turns 1 to 10 with before=8 and limit=3 give eligible turns 1 to 7 and selected
        // turns 5, 6 and 7. That yields hasMoreMessages true (7 > 3) and oldestLoadedTurn 5, and
        // every message of those three turns is returned.
        val allTurns = adapted.map { it.first }.distinct().sorted()
        val eligible = if (before != null) allTurns.filter { it < before } else allTurns
        // A limit of zero or less is treated as no limit, so every eligible turn is selected and
        // hasMoreMessages is false.
        val selected = if (limit != null && limit > 0) eligible.takeLast(limit) else eligible
        val selectedSet = selected.toSet()
        // totalTurns counts all distinct turns in the history, not only those before the cursor.
        summary.copy(
            messages = adapted.filter { it.first in selectedSet }.map { it.second },
            totalTurns = allTurns.size,
            hasMoreMessages = eligible.size > selected.size,
            oldestLoadedTurn = selected.firstOrNull(),
        )
    }.getOrNull()

    /**
     * Routes on the entry kind. A CUSTOM computer is called directly, with plain JSON when there
     * are no files and otherwise a multipart form that carries the file bytes. Every other entry
     * goes through the hub, which needs each file uploaded first and then referenced by its key.
     */
    suspend fun createSession(
        message: String,
        entry: ServerEntry,
        files: List<AttachedFile> = emptyList(),
        customPrompt: String? = null,
        workspace: String? = null,
        promptTarget: String? = null,
        agentModel: String? = null,
    ): AgentSession {
        // Checked before any upload or request is built, so no attachment is sent without consent.
        requireAiDataSharingConsent()
        // An empty message with attachments is replaced by a generic review sentence, so files are
        // never posted with a blank prompt.
        val prompt = nonemptyAttachmentMessage(message, files)
        if (entry.kind == ServerEntry.Kind.CUSTOM) {
            val req = if (files.isEmpty()) {
                val payload = CreateSessionRequest(
                    message = prompt, userId = userId, customPrompt = customPrompt,
                    workspace = workspace, promptTarget = promptTarget,
                    agentModel = modelOrNull(agentModel),
                )
                request(entry, "/api/sessions", "POST", appJson.encodeToString(payload))
            } else {
                multipartRequest(entry, "/api/sessions", prompt, files, customPrompt, workspace, promptTarget, agentModel)
            }
            val body = Http.text(req, "Create session", aiEndpoint = true)
            return decodeSession(body, entry.nodeId).withNode(entry)
        }

        // Hub path: presign file uploads, then create the session keyed to the chosen node.
        val fileKeys = files.map { presignAndUpload(it) }
        // On the hub path, a null customPrompt falls back to the saved system prompt, and a blank
        // saved prompt becomes null; the custom path above does not use the saved prompt. An empty
        // key list is sent as null.
        val payload = CreateSessionRequest(
            message = prompt, userId = userId, nodeId = entry.nodeId,
            customPrompt = customPrompt ?: _systemPrompt.value.ifBlank { null },
            workspace = workspace, promptTarget = promptTarget,
            agentModel = modelOrNull(agentModel),
            attachedFiles = fileKeys.ifEmpty { null },
        )
        val req = hubRequest("/api/sessions/create", "POST", appJson.encodeToString(payload))
        val body = Http.text(req, "Create session", aiEndpoint = true)
        return decodeSession(body, entry.nodeId).withNode(entry)
    }

    /** Sends a follow-up message to an existing session. */
    suspend fun sendMessage(
        sessionId: String,
        message: String,
        entry: ServerEntry,
        files: List<AttachedFile> = emptyList(),
        agentModel: String? = null,
    ): AgentSession {
        requireAiDataSharingConsent()
        val prompt = nonemptyAttachmentMessage(message, files)
        // Routing matches createSession, but the multipart form here carries no customPrompt,
        // workspace or target, and the hub payload carries no saved system prompt.
        if (entry.kind == ServerEntry.Kind.CUSTOM) {
            val req = if (files.isEmpty()) {
                val payload = SendMessageRequest(message = prompt, userId = userId, agentModel = modelOrNull(agentModel))
                request(entry, "/api/sessions/$sessionId/message", "POST", appJson.encodeToString(payload))
            } else {
                multipartRequest(entry, "/api/sessions/$sessionId/message", prompt, files, null, null, null, agentModel)
            }
            return decodeSession(Http.text(req, "Send message", aiEndpoint = true), entry.nodeId).withNode(entry)
        }
        // Uploads run one after another in file order; if one throws, the message request is never
        // made.
        val fileKeys = files.map { presignAndUpload(it) }
        val payload = SendMessageRequest(
            message = prompt, userId = userId, agentModel = modelOrNull(agentModel),
            attachedFiles = fileKeys.ifEmpty { null },
        )
        val req = hubRequest("/api/sessions/$sessionId/message", "POST", appJson.encodeToString(payload))
        return decodeSession(Http.text(req, "Send message", aiEndpoint = true), entry.nodeId).withNode(entry)
    }

    /**
     * Posts an empty JSON object as the body, and the response text is discarded.
     */
    suspend fun cancelSession(id: String, entry: ServerEntry) {
        Http.text(request(entry, "/api/sessions/$id/cancel", "POST", "{}"), "Stop session")
    }

    /**
     * Archiving is a DELETE on the session itself; the archive endpoints below then restore the
     * session or remove it for good.
     */
    suspend fun archiveSession(id: String, entry: ServerEntry) {
        Http.text(request(entry, "/api/sessions/$id", "DELETE"), "Archive session")
    }

    /**
     * Sends pinned=true unless the caller passes false, so a plain rename also sets that flag on
     * the server.
     */
    suspend fun renameSession(id: String, title: String, entry: ServerEntry, pinned: Boolean = true): AgentSession {
        val payload = buildJsonObject {
            put("title", title)
            put("pinned", pinned)
        }
        val body = Http.text(
            request(entry, "/api/sessions/$id/title", "POST", payload.toString()),
            "Rename session",
        )
        return decodeSession(body, entry.nodeId).withNode(entry)
    }

    suspend fun deleteQueueItem(sessionId: String, queueItemId: String, entry: ServerEntry) {
        Http.text(request(entry, "/api/sessions/$sessionId/queue/$queueItemId", "DELETE"), "Remove queued message")
    }

    /**
     * Tolerates the same array-or-envelope shapes as fetchSessions, but archived sessions are not
     * tagged with a node.
     */
    suspend fun fetchArchivedSessions(entry: ServerEntry): List<ArchivedSession> {
        val body = Http.text(request(entry, "/api/archive"), "Load archive")
        return runCatching { appJson.decodeFromString<List<ArchivedSession>>(body) }.getOrElse {
            val envelope = appJson.parseToJsonElement(body).jsonObject["sessions"] ?: return emptyList()
            appJson.decodeFromJsonElement(envelope)
        }
    }

    suspend fun restoreArchivedSession(id: String, entry: ServerEntry) {
        Http.text(request(entry, "/api/archive/$id/restore", "POST", "{}"), "Restore session")
    }

    suspend fun permanentlyDeleteArchivedSession(id: String, entry: ServerEntry) {
        Http.text(request(entry, "/api/archive/$id", "DELETE"), "Delete session")
    }

    // ---- machine tools ----

    suspend fun fetchScreenshot(entry: ServerEntry): ByteArray =
        Http.bytes(request(entry, "/api/screenshot"), "Take screenshot", aiEndpoint = true)

    /**
     * Decode errors are not caught, unlike the list fetches, so a malformed reply reaches the
     * caller as an exception.
     */
    suspend fun fetchClipboard(entry: ServerEntry): ClipboardPayload {
        val body = Http.text(request(entry, "/api/clipboard"), "Read clipboard")
        return appJson.decodeFromString(body)
    }

    suspend fun fetchVolume(entry: ServerEntry): VolumePayload {
        val body = Http.text(request(entry, "/api/volume"), "Read volume")
        return appJson.decodeFromString(body)
    }

    /** Set and/or mute the server machine's output volume. */
    suspend fun setVolume(entry: ServerEntry, level: Int?, muted: Boolean?): VolumePayload {
        // Only the fields that are given are sent; passing both as null posts an empty object.
        val payload = buildJsonObject {
            if (level != null) put("level", level)
            if (muted != null) put("muted", muted)
        }
        val body = Http.text(
            request(entry, "/api/volume", "POST", payload.toString()),
            "Set volume",
        )
        return appJson.decodeFromString(body)
    }

    /**
     * The folder path is encoded into the query string. A body that does not decode becomes a
     * listing built only from the requested path, rather than an error.
     */
    suspend fun fetchDirectoryListing(entry: ServerEntry, path: String): DirectoryListing {
        val body = Http.text(request(entry, "/api/files?path=${Http.encode(path)}"), "List folder")
        return runCatching { appJson.decodeFromString<DirectoryListing>(body) }
            .getOrElse { DirectoryListing(path = path) }
    }

    suspend fun fetchServerConfig(entry: ServerEntry): ServerConfig {
        val body = Http.text(request(entry, "/api/config"), "Load computer settings")
        return appJson.decodeFromString(body)
    }

    suspend fun fetchAttachment(sessionId: String, filename: String, entry: ServerEntry): ByteArray =
        Http.bytes(request(entry, "/api/sessions/$sessionId/attachments/${Http.encode(filename)}"), "Download attachment")

    // ---- automations ----

    suspend fun fetchAutomations(entry: ServerEntry): List<Automation> = runCatching {
        // Every failure, including the request itself, yields an empty list, so callers cannot
        // tell an error from a computer with no automations.
        val body = Http.text(request(entry, "/api/automations"), "Load automations")
        appJson.decodeFromString<List<Automation>>(body)
    }.getOrDefault(emptyList())

    suspend fun createAutomation(
        entry: ServerEntry,
        sessionId: String,
        prompt: String,
        rrule: String,
        completionMarker: String?,
        maxRuns: Int?,
    ) {
        // Optional fields are left out rather than sent as null; the rrule string is passed
        // through exactly as given.
        val payload = buildJsonObject {
            put("sessionId", sessionId)
            put("prompt", prompt)
            put("rrule", rrule)
            if (completionMarker != null) put("completionMarker", completionMarker)
            if (maxRuns != null) put("maxRuns", maxRuns)
        }
        // The response text is discarded, so callers learn of success only by the absence of an
        // exception.
        Http.text(request(entry, "/api/automations", "POST", payload.toString()), "Create automation")
    }

    suspend fun stopAutomation(entry: ServerEntry, id: String) {
        Http.text(request(entry, "/api/automations/$id", "DELETE"), "Stop automation")
    }

    // ---- assistant (federation) ----

    suspend fun assistantGreet(): AssistantGreeting {
        // Goes to the hub's federation endpoint and needs the same consent as the session send
        // paths.
        requireAiDataSharingConsent()
        val payload = buildJsonObject { put("userId", userId) }
        val body = Http.text(hubRequest("/api/federation/assistant/greet", "POST", payload.toString()), "Assistant", aiEndpoint = true)
        // A reply that does not fit AssistantGreeting is kept as raw text instead of failing, so
        // the caller can still display it.
        return runCatching { appJson.decodeFromString<AssistantGreeting>(body) }
            .getOrElse { AssistantGreeting(raw = body) }
    }

    suspend fun assistantChat(message: String, history: List<Pair<String, String>>): AssistantChatResponse {
        requireAiDataSharingConsent()
        // History pairs are (role, content), serialized as role/content objects in the order
        // given, after userId and the new message.
        val payload = buildJsonObject {
            put("userId", userId)
            put("message", message)
            putJsonArray("history") {
                history.forEach { (role, content) ->
                    add(buildJsonObject {
                        put("role", role)
                        put("content", content)
                    })
                }
            }
        }
        val body = Http.text(hubRequest("/api/federation/assistant/chat", "POST", payload.toString()), "Assistant", aiEndpoint = true)
        // Falls back to the raw body in the same way as assistantGreet.
        return runCatching { appJson.decodeFromString<AssistantChatResponse>(body) }
            .getOrElse { AssistantChatResponse(raw = body) }
    }

    // ---- federation digests ----

    suspend fun fetchFederatedDigests(): FederatedDigests {
        // Unlike fetchClusterStatus, decode failures here propagate to the caller.
        val body = Http.text(hubRequest("/api/federation/digests"), "Load digests", aiEndpoint = true)
        return appJson.decodeFromString(body)
    }

    /** Searches sessions across the given computers. */
    suspend fun search(query: String, entries: List<ServerEntry>): List<TaggedSession> = coroutineScope {
        searchEntries(query, entries)
    }

    // ---- downloads ----

    suspend fun fetchDownloads(): List<DownloadItem> {
        if (userId.isEmpty()) return emptyList()
        // The user id goes into the path, encoded, and a body that does not decode yields an empty
        // list.
        val body = Http.text(hubRequest("/api/users/${Http.encode(userId)}/downloads"), "Load downloads")
        return runCatching { appJson.decodeFromString<List<DownloadItem>>(body) }.getOrDefault(emptyList())
    }

    /**
     * Relative URLs are resolved against the hub, anything starting with "http" (including
     * "https") is used as is, and a null url gives null. Example: "/files/app.apk" becomes
     * CLUSTER_HUB_URL followed by "/files/app.apk".
     */
    fun downloadUrl(item: DownloadItem): String? = item.url?.let { url ->
        if (url.startsWith("http")) url else "${AppEnvironment.CLUSTER_HUB_URL}$url"
    }

    // ---- releases ----

    suspend fun fetchReleases(): List<ReleaseItem> = runCatching {
        // Any failure yields an empty list, so an error and an empty release list look alike.
        val body = Http.text(hubRequest("/api/releases/all"), "Load releases")
        appJson.decodeFromString<List<ReleaseItem>>(body)
    }.getOrDefault(emptyList())

    /**
     * Uploads a finished voice-call transcript to the hub. Failures are ignored.
     */
    suspend fun uploadVoiceCall(payload: JsonObject) {
        if (userId.isEmpty()) return
        // Copies the caller's object with userId added; since the added pair comes last in the map
        // sum, it replaces any userId the payload already had.
        val body = JsonObject(payload + ("userId" to JsonPrimitive(userId)))
        runCatching { Http.text(hubRequest("/api/voice-calls", "POST", body.toString()), "Upload transcript") }
    }

    /**
     * Loads this account's voice-call transcripts. Any failure yields an empty list.
     */
    suspend fun fetchVoiceCalls(): List<JsonObject> {
        // The user id goes in the query, and the reply is taken as a JSON array of objects; a
        // non-object element fails the whole list, which then becomes empty.
        if (userId.isEmpty()) return emptyList()
        return runCatching {
            val body = Http.text(hubRequest("/api/voice-calls?userId=${Http.encode(userId)}"), "Load transcripts")
            appJson.parseToJsonElement(body).jsonArray.map { it.jsonObject }
        }.getOrDefault(emptyList())
    }

    suspend fun deleteVoiceCall(id: String) {
        if (userId.isEmpty()) return
        // Without a user id nothing is sent, and errors from the delete are swallowed.
        runCatching { Http.text(hubRequest("/api/voice-calls/$id?userId=${Http.encode(userId)}", "DELETE"), "Delete transcript") }
    }

    // ---- push / presence ----

    suspend fun registerDeviceToken(token: String) {
        // Best effort: no user id skips the call, and failures are swallowed, so registration can
        // silently not happen.
        if (userId.isEmpty()) return
        val payload = buildJsonObject {
            put("token", token)
            put("platform", "android")
            put("userId", userId)
        }
        runCatching { Http.text(hubRequest("/api/device-tokens/register", "POST", payload.toString()), "Register device") }
    }

    /**
     * Same best-effort rules as registerDeviceToken; online=false is sent the same way as true.
     */
    suspend fun reportPhonePresence(online: Boolean) {
        if (userId.isEmpty()) return
        val payload = buildJsonObject {
            put("userId", userId)
            put("platform", "android")
            put("online", online)
        }
        runCatching { Http.text(hubRequest("/api/phones/ping", "POST", payload.toString()), "Report presence") }
    }

    // ---- helpers ----

    /** Presigns an upload and PUTs the bytes. Returns the remote object key. */
    private suspend fun presignAndUpload(file: AttachedFile): String {
        // The hub returns an upload URL and an object key. The bytes are then PUT straight to that
        // URL with the file's MIME type, and only the key is returned, for use in attachedFiles. A
        // malformed MIME string makes toMediaType throw before anything is uploaded.
        val payload = buildJsonObject {
            put("filename", file.name)
            put("contentType", file.mimeType)
            put("userId", userId)
        }
        val body = Http.text(hubRequest("/api/uploads/presign", "POST", payload.toString()), "Prepare upload")
        val presign = appJson.decodeFromString<PresignResponse>(body)
        val put = Request.Builder()
            .url(presign.url)
            .header("Content-Type", file.mimeType)
            .put(file.bytes.toRequestBody(file.mimeType.toMediaType()))
            .build()
        // The upload runs on the IO dispatcher, and its response text is discarded.
        withContext(Dispatchers.IO) { uploadToPresignedUrl(put) }
        return presign.key
    }

    private fun multipartRequest(
        entry: ServerEntry,
        path: String,
        message: String,
        files: List<AttachedFile>,
        customPrompt: String?,
        workspace: String?,
        promptTarget: String?,
        agentModel: String?,
    ): Request {
        // Builds the form for custom computers. Blank optional text fields are left out,
        // promptTarget is sent under the field name "platform", and each file becomes its own part
        // named "files", carrying its name and MIME type.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipart.addFormDataPart("message", message)
        if (userId.isNotEmpty()) multipart.addFormDataPart("userId", userId)
        customPrompt?.takeIf { it.isNotBlank() }?.let { multipart.addFormDataPart("customPrompt", it) }
        workspace?.takeIf { it.isNotBlank() }?.let { multipart.addFormDataPart("workspace", it) }
        promptTarget?.takeIf { it.isNotBlank() }?.let { multipart.addFormDataPart("platform", it) }
        // Omitted when both the per-call override and the saved model are blank, which lets the
        // computer choose.
        modelOrNull(agentModel)?.let { multipart.addFormDataPart("agentModel", it) }
        files.forEach { file ->
            multipart.addFormDataPart(
                "files", file.name,
                file.bytes.toRequestBody(file.mimeType.toMediaType()),
            )
        }
        return Request.Builder()
            .url("${entry.baseUrl}${entry.readPath(path)}")
            .clusterHeaders(entry.apiKey)
            .post(multipart.build())
            .build()
    }

    /**
     * Example: message "" with two files gives the plural sentence, and message "" with no files
     * stays "". A non-blank message is returned unchanged.
     */
    private fun nonemptyAttachmentMessage(message: String, files: List<AttachedFile>): String = when {
        message.isNotBlank() -> message
        files.isEmpty() -> message
        files.size == 1 -> "Please review the attached file."
        else -> "Please review the attached files."
    }

    /**
     * Tries two shapes in order. The first is a wrapper with a nested session, taking the node id
     * from the session, then the wrapper, then the fallback; a wrapper that decodes but has no
     * session falls through. The second is a bare session, which gets the fallback node id only if
     * it has none. If neither shape fits, it throws, so callers never receive an empty session.
     */
    private fun decodeSession(body: String, fallbackNodeId: String?): AgentSession = try {
        val wrapped = appJson.decodeFromString<GatewaySessionResponse>(body)
        wrapped.session?.let { inner ->
            inner.copy(
                nodeId = inner.nodeId ?: wrapped.nodeId ?: fallbackNodeId,
                nodeName = inner.nodeName ?: wrapped.nodeName,
            )
        }
    } catch (_: Throwable) { null }
    ?: runCatching { appJson.decodeFromString<AgentSession>(body) }.getOrNull()?.let {
        if (it.nodeId == null) it.copy(nodeId = fallbackNodeId) else it
    }
    ?: throw IllegalStateException("The computer accepted the request but returned an unreadable session response.")

    /**
     * Only fills gaps: the server's node id and name win, and the entry's label stands in for a
     * missing node name.
     */
    private fun AgentSession.withNode(entry: ServerEntry): AgentSession =
        copy(nodeId = nodeId ?: entry.nodeId, nodeName = nodeName ?: entry.label)

    @Suppress("unused")
    private fun toStringList(array: JsonArray): List<String> = array.map { it.toString().trim('"') }
}

/**
 * Sends the prepared upload request and returns the response body as text.
 */
suspend fun uploadToPresignedUrl(put: Request): String =
    Http.text(put, "Upload file", true)

/**
 * Search the sessions of every server other than this device for the query, in parallel. A server
 * whose sessions can't be fetched contributes no results instead of failing the whole search.
 * Matches are returned newest first.
 */
suspend fun searchEntries(query: String, entries: List<ServerEntry>): List<TaggedSession> {
    // Matching is case-insensitive because both sides are lowercased, and a blank query returns
    // before any network call.
    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return emptyList()
    return coroutineScope {
        entries.filterNot { it.isThisDevice }.map { entry ->
            async {
                val sessions = runCatching { ClusterClient.fetchSessions(entry) }.getOrDefault(emptyList())
                // A session matches on title or last-response text, or when its number equals the
                // query with leading '#' removed. Example: both "#42" and "42" match session
                // number 42.
                sessions.filter { session ->
                    session.displayTitle.lowercase().contains(needle) ||
                        session.lastResponse.lowercase().contains(needle) ||
                        (session.number?.toString() == needle.trimStart('#'))
                }.map { TaggedSession(it, entry) }
            }
        }.flatMap { it.await() }.sortedByDescending { it.session.updatedAtMillis }
    }
}
