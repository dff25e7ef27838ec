package com.ralvolor.agent.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.appJson
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The single source of truth for cloud website builds on this device.
 *
 * Holds a client-side mirror of the cluster's websites (metadata plus each
 * site's conversation), persisted to prefs, with each site's HTML cached on
 * disk once it has been fetched. Builds run as server-side jobs: this store
 * registers one and watches it to completion in a background scope.
 */
object CloudSessionStore {

    /**
     * SupervisorJob keeps one failed watcher from cancelling the others. Main.immediate runs every
     * watcher on the main thread, alongside the callers that touch the watchers map.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _sites = MutableStateFlow<List<CloudSite>>(emptyList())
    /** The sites, newest first, as shown in the library. */
    val sites: StateFlow<List<CloudSite>> = _sites.asStateFlow()

    // ── HTML disk cache: one file per site in filesDir ────────────────

    private val htmlDirectory: File by lazy {
        // The directory is created once, on first use of the cache.
        File(Prefs.appContext.filesDir, "CloudSites").also { it.mkdirs() }
    }

    private fun htmlFile(agentId: String) = File(htmlDirectory, "$agentId.html")

    /** The site's HTML from disk, if it has been fetched before. */
    fun cachedHtml(agentId: String): String? =
        htmlFile(agentId).takeIf { it.exists() }?.readText()?.takeIf { it.isNotEmpty() }

    // ── Reads ─────────────────────────────────────────────────────────

    /** The cage's websites as conversations, newest first, for the library. */
    fun sessions(): List<AgentSession> = _sites.value.map(::session)

    fun session(id: String): AgentSession? = site(id)?.let(::session)

    fun session(site: CloudSite): AgentSession = AgentSession(
        id = site.agentId,
        title = site.title,
        lastResponse = lastResponse(site),
        messages = site.messages.map {
            ChatMessage(
                id = "${site.agentId}-${it.role}-${it.at}",
                role = if (it.role == "user") "user" else "agent",
                content = it.content,
                timestamp = Dates.iso(it.at.takeIf { at -> at > 0 } ?: site.updatedAt),
            )
        },
        createdAt = Dates.iso(site.createdAt),
        updatedAt = Dates.iso(site.updatedAt),
        isActive = site.isRunning,
        nodeId = "this-device",
        nodeName = "This Device",
        backend = "website",
    )

    /** The transcript's newest response: the last non-user turn, else the status. */
    private fun lastResponse(site: CloudSite): String =
        site.messages.lastOrNull { it.role != "user" }?.content
            ?: when (site.status) {
                "ready" -> "Your page is ready."
                "failed" -> "Error: The build stopped before it produced a page."
                else -> "Building…"
            }

    fun site(agentId: String): CloudSite? = _sites.value.firstOrNull { it.agentId == agentId }

    fun isWatching(agentId: String): Boolean = watchers.containsKey(agentId)

    // ── Writes ────────────────────────────────────────────────────────

    /** Loads the persisted sites so the library renders before the first refresh. */
    fun load() {
        val cached = Prefs.stringOrNull(CACHE_KEY) ?: return
        // A cache that fails to decode leaves the current list as it is.
        runCatching { appJson.decodeFromString<List<CloudSite>>(cached) }
            .onSuccess { _sites.value = it }
    }

    /**
     * Registers a new build on the cage and starts watching it until the job
     * finishes.
     */
    suspend fun startBuild(
        prompt: String,
        explicitTitle: String? = null,
        model: SiteModel,
        images: List<SiteImage> = emptyList(),
    ): AgentSession {
        // A blank title falls back to the first 60 characters of the prompt.
        val resolvedTitle = explicitTitle?.takeIf { it.isNotBlank() } ?: prompt.take(60)
        val (agentId, url) = CloudAgentClient.create(prompt, resolvedTitle, model, images)
        // The row must exist before appendLocal, because mutate() ignores unknown ids.
        beginLocal(agentId, resolvedTitle, prompt, url)
        storeAttachments(agentId, images)
        appendLocal(agentId, role = "user", content = prompt)
        watch(agentId)
        // Only reached if the row vanished, such as after a concurrent delete.
        return session(agentId) ?: AgentSession(
            id = agentId,
            title = resolvedTitle,
            createdAt = Dates.isoNow(),
            updatedAt = Dates.isoNow(),
            isActive = true,
        )
    }

    /** Sends the next turn and watches the rebuild. */
    suspend fun sendFollowUp(
        agentId: String,
        prompt: String,
        images: List<SiteImage> = emptyList(),
    ) {
        CloudAgentClient.followUp(agentId, prompt, images)
        // The turn is recorded only after followUp succeeds. A thrown error leaves the transcript
        // unchanged.
        appendLocal(agentId, role = "user", content = prompt)
        markRunning(agentId)
        watch(agentId)
    }

    /** Reattaches to a build that is still running. */
    fun resumeIfRunning(agentId: String) {
        val site = site(agentId) ?: return
        if (site.isRunning) watch(agentId)
    }

    suspend fun cancel(agentId: String) {
        // The watcher is removed and cancelled before the cage is told. This stops waitForPage
        // from failing on the cancelled job and recording its own error turn.
        watchers.remove(agentId)?.cancel()
        CloudAgentClient.cancel(agentId)
        markFailed(agentId)
        appendLocal(agentId, role = "agent", content = "You stopped this build.")
    }

    /** Time of the last refresh; unforced refreshes run at most once per interval. */
    private var lastRefresh = 0L

    private const val BACKGROUND_REFRESH_INTERVAL_MS = 120_000L

    /**
     * Re-checks the cage's websites, throttled to once per interval unless
     * forced, then catches up on sites stuck as running.
     */
    suspend fun refresh(force: Boolean = false) {
        if (!force &&
            System.currentTimeMillis() - lastRefresh < BACKGROUND_REFRESH_INTERVAL_MS
        ) return
        // Without a cluster user, neither the throttle stamp nor the refresh flags change.
        if (AuthManager.clusterUserId.isEmpty()) return
        // Stamped before fetching, so a failed refresh also waits out the interval. For example, a
        // failure at 0 s skips unforced calls until 120 s.
        lastRefresh = System.currentTimeMillis()
        _isRefreshing.value = true
        try {
            val fetched = CloudAgentClient.list()
            // Keep an optimistic local placeholder if its row isn't reported yet.
            val fetchedIds = fetched.map { it.agentId }.toSet()
            // Running local rows the cage hasn't listed yet survive. Any other row missing from
            // the fetch is dropped.
            val pending = _sites.value.filter { it.isRunning && it.agentId !in fetchedIds }
            // Fetched rows replace local rows with the same id, so locally appended turns are kept
            // only through what the cage reports.
            _sites.value = (pending + fetched).sortedByDescending { it.createdAt }
            _lastRefreshFailed.value = false
            saveCache()
            reconcileRunning()
        } catch (error: CancellationException) {
            // A cancelled caller is not an unreachable cage.
            throw error
        } catch (_: Throwable) {
            // Couldn't reach the cage: flag it so the library can say so.
            _lastRefreshFailed.value = true
        } finally {
            _isRefreshing.value = false
        }
    }

    /**
     * Checks on builds recorded as running that have no watcher: collects the
     * page if the job already finished, marks failures, and resumes watching
     * the rest.
     */
    private suspend fun reconcileRunning(): Unit = coroutineScope {
        _sites.value
            .filter { it.isRunning && !isWatching(it.agentId) }
            .map { site ->
                async {
                    // A failed status check leaves the site running and unwatched until the next
                    // refresh.
                    val result = runCatching { CloudAgentClient.status(site.agentId) }
                        .getOrNull() ?: return@async
                    when (result.first) {
                        "ready" -> markReady(site.agentId, result.second.orEmpty())
                        "failed" -> markFailed(site.agentId)
                        else -> resumeIfRunning(site.agentId)
                    }
                }
            }
            .awaitAll()
    }

    suspend fun delete(agentId: String) {
        _sites.value = _sites.value.filter { it.agentId != agentId }
        runCatching { htmlFile(agentId).delete() }
        // Clear every attachment slot.
        for (index in 0 until 8) runCatching { attachmentFile(agentId, index).delete() }
        saveCache()
        // Local removal already happened. If the remote delete fails, the next refresh brings the
        // row back because fetched rows replace the list.
        runCatching { CloudAgentClient.delete(agentId) }
    }

    // ── HTML payload ──────────────────────────────────────────────────

    /**
     * The site's HTML, fetched once from the host and then served from disk.
     * Throws a user-facing error when the build produced no page.
     */
    suspend fun html(agentId: String): String {
        // An empty cache file counts as absent and triggers a refetch.
        cachedHtml(agentId)?.let { return it }
        val site = CloudAgentClient.fetch(agentId)
        val html = site.html
        if (html.isNullOrEmpty()) {
            throw CloudAgentClient.ClientError(
                CloudAgentClient.ClientError.Kind.BUILD_FAILED,
                "The build stopped before it produced a page.",
            )
        }
        // A failed write is ignored. The page is still returned and is fetched again next time.
        runCatching { htmlFile(agentId).writeText(html) }
        return html
    }

    // ── Attachments: photo bytes travel to the cage once, then live here ──

    /** Stores the reference photos beside the site's HTML. */
    private fun storeAttachments(agentId: String, images: List<SiteImage>) {
        images.forEachIndexed { index, image ->
            runCatching { attachmentFile(agentId, index).writeBytes(image.toBytes()) }
        }
    }

    /**
     * The site's reference photos, loaded from their on-device copies; stops
     * at the first missing slot.
     */
    suspend fun attachments(agentId: String): List<Bitmap> =
        withContext(Dispatchers.IO) {
            val found = mutableListOf<Bitmap>()
            for (index in 0 until 8) {
                val file = attachmentFile(agentId, index)
                // Slots are read from 0 and stop at the first gap, so storeAttachments must write
                // contiguous indexes.
                if (!file.exists()) break
                // A file that fails to decode is skipped, and later slots are still read.
                BitmapFactory.decodeFile(file.absolutePath)?.let { found += it }
            }
            found
        }

    private fun attachmentFile(agentId: String, index: Int) =
        File(htmlDirectory, "$agentId-attachment-$index.jpg")

    // ── Watching ──────────────────────────────────────────────────────
    //
    // Keyed by site id so one build never has two watchers; the Job is kept
    // so cancel() can stop it.

    private val watchers = mutableMapOf<String, Job>()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * True when the last refresh couldn't reach the cage. Lets the library tell
     * "no websites" apart from "couldn't check" instead of silently showing a
     * cached-or-empty list.
     */
    private val _lastRefreshFailed = MutableStateFlow(false)
    val lastRefreshFailed: StateFlow<Boolean> = _lastRefreshFailed.asStateFlow()

    private fun watch(agentId: String) {
        // At most one watcher per id. Repeat calls while one is active do nothing.
        if (watchers.containsKey(agentId)) return
        watchers[agentId] = scope.launch {
            try {
                val html = CloudAgentClient.waitForPage(agentId)
                markReady(agentId, html)
                val url = site(agentId)?.url
                appendLocal(
                    agentId, role = "agent",
                    content = if (url != null) "Your page is live at $url" else "Your page is ready.",
                )
            } catch (error: CloudAgentClient.ClientError) {
                // Status stays "running" and the watcher is dropped. resumeIfRunning or the next
                // refresh reattaches.
                if (error.kind == CloudAgentClient.ClientError.Kind.TIMED_OUT) {
                    // A timeout isn't a failure: the site stays running.
                    appendLocal(agentId, role = "agent", content = error.message.orEmpty())
                } else {
                    markFailed(agentId)
                    appendLocal(agentId, role = "agent", content = "Error: ${error.message}")
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancel() ends the watcher quietly. Otherwise the Throwable
                // branch below would mark the site failed and append an error turn.
                throw error
            } catch (error: Throwable) {
                markFailed(agentId)
                appendLocal(agentId, role = "agent", content = "Error: ${error.message}")
            } finally {
                // Frees the slot so a later watch() for this id can start again, including after a
                // timeout.
                watchers.remove(agentId)
            }
        }
    }

    private fun beginLocal(agentId: String, title: String, prompt: String, url: String?) {
        val now = System.currentTimeMillis()
        val optimistic = CloudSite(
            agentId = agentId,
            title = title,
            prompt = prompt,
            status = "running",
            createdAt = now,
            updatedAt = now,
            url = url,
        )
        // Replace any earlier entry with the same id.
        _sites.value = listOf(optimistic) + _sites.value.filter { it.agentId != agentId }
        saveCache()
    }

    private fun appendLocal(agentId: String, role: String, content: String) =
        mutate(agentId) { site ->
            site.copy(
                updatedAt = System.currentTimeMillis(),
                messages = site.messages + CloudSite.Turn(role, content, System.currentTimeMillis()),
            )
        }

    fun markRunning(agentId: String) =
        mutate(agentId) { it.copy(status = "running", updatedAt = System.currentTimeMillis()) }

    fun markReady(agentId: String, html: String) {
        // The file is written before the status flips, so anything reacting to "ready" can find it
        // in the cache.
        runCatching { htmlFile(agentId).writeText(html) }
        mutate(agentId) {
            it.copy(
                status = "ready",
                sizeBytes = html.toByteArray(Charsets.UTF_8).size,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun markFailed(agentId: String) =
        mutate(agentId) { it.copy(status = "failed", updatedAt = System.currentTimeMillis()) }

    private fun mutate(agentId: String, transform: (CloudSite) -> CloudSite) {
        val current = _sites.value
        val index = current.indexOfFirst { it.agentId == agentId }
        if (index < 0) return
        // If the id is gone, for example deleted while a watcher ran, updates are dropped
        // silently.
        _sites.value = current.toMutableList().also { it[index] = transform(it[index]) }
        saveCache()
    }

    private fun saveCache() {
        runCatching {
            Prefs.put(CACHE_KEY, appJson.encodeToString(_sites.value))
        }
    }

    private const val CACHE_KEY = "cloud_sites_cache_v2"
}
