package com.ralvolor.agent.data

import com.ralvolor.agent.core.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The sessions the app shows. [entries] are the computers sessions come from: this device, each
 * cluster node and the custom servers. [sessions] holds the active entry's sessions,
 * [allSessions] every entry's, tagged with their entry. This device's sessions come from
 * [CloudSessionStore]; the others from [ClusterClient].
 */
object SessionStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val _entries = MutableStateFlow(listOf(ServerEntry.thisDevice))
    val entries: StateFlow<List<ServerEntry>> = _entries.asStateFlow()

    /** The entries the user has not hidden. */
    val visibleEntries: List<ServerEntry>
        get() = _entries.value.filterNot { it.id in ClusterClient.hiddenServerIds.value }

    private val _activeEntry = MutableStateFlow(ServerEntry.thisDevice)
    val activeEntry: StateFlow<ServerEntry> = _activeEntry.asStateFlow()

    private val _sessions = MutableStateFlow<List<AgentSession>>(emptyList())
    /** The active entry's sessions, newest first. */
    val sessions: StateFlow<List<AgentSession>> = _sessions.asStateFlow()

    private val _allSessions = MutableStateFlow<List<TaggedSession>>(emptyList())
    /** Every entry's sessions, newest first. */
    val allSessions: StateFlow<List<TaggedSession>> = _allSessions.asStateFlow()

    private val _focusedSessionId = MutableStateFlow<String?>(null)
    /** The session open on screen, if any. */
    val focusedSessionId: StateFlow<String?> = _focusedSessionId.asStateFlow()

    private val _automations = MutableStateFlow<Map<String, Automation>>(emptyMap())
    /** Running automations by session id. */
    val automations: StateFlow<Map<String, Automation>> = _automations.asStateFlow()

    /** The last cluster node list, kept so a change of custom servers can rebuild the entries. */
    private var nodes: List<ClusterNode> = emptyList()

    fun load() {
        rebuildEntries()
        scope.launch { ClusterClient.customServers.collect { rebuildEntries() } }
    }

    /** Forgets the signed-out account's computers and sessions. */
    fun signOutReset() {
        nodes = emptyList()
        rebuildEntries()
        _sessions.value = emptyList()
        _allSessions.value = emptyList()
        _automations.value = emptyMap()
        _focusedSessionId.value = null
    }

    fun setFocused(id: String?) {
        _focusedSessionId.value = id
    }

    /** Mirrors the cluster's node list into [entries]. */
    fun applyNodes(nodes: List<ClusterNode>) {
        this.nodes = nodes
        rebuildEntries()
    }

    /** Makes [entry] the active one, remembers it and reloads its sessions. */
    fun switchEntry(entry: ServerEntry) {
        ClusterClient.rememberActiveEntry(entry.id)
        activate(entry)
    }

    /**
     * Entries are this device, then every node, then the custom servers. The remembered entry
     * stays active while it exists; otherwise this device is.
     */
    private fun rebuildEntries() {
        val list = listOf(ServerEntry.thisDevice) + nodes.map(ServerEntry::fromNode) +
            ClusterClient.customServers.value.map { it.toEntry() }
        _entries.value = list
        val remembered = ClusterClient.lastActiveEntryId()
        val next = list.firstOrNull { it.id == remembered } ?: ServerEntry.thisDevice
        if (next.id == _activeEntry.value.id) _activeEntry.value = next else activate(next)
    }

    private fun activate(entry: ServerEntry) {
        _activeEntry.value = entry
        // Show what is known of the entry at once; the refresh replaces it.
        _sessions.value = _allSessions.value.filter { it.entry.id == entry.id }.map { it.session }
        scope.launch { refreshOnSwitch() }
    }

    /** The entry a session was listed under, else the active one. */
    private fun entryOf(sessionId: String): ServerEntry =
        _allSessions.value.firstOrNull { it.session.id == sessionId }?.entry ?: _activeEntry.value

    /**
     * Reloads the active entry's sessions and automations. A failed fetch keeps the list shown.
     * [force] skips this device's refresh throttle.
     */
    suspend fun refresh(force: Boolean = false) {
        val entry = _activeEntry.value
        val fetched = if (entry.isThisDevice) {
            CloudSessionStore.refresh(force)
            CloudSessionStore.sessions()
        } else {
            runCatching { ClusterClient.fetchSessions(entry) }.getOrNull() ?: return
        }
        // The user may have switched entries while the fetch ran.
        if (entry.id != _activeEntry.value.id) return
        _sessions.value = fetched.sortedWith(NewestSessionFirst())
        _allSessions.value = (_allSessions.value.filter { it.entry.id != entry.id } +
            fetched.map { TaggedSession(it, entry) }).sortedWith(NewestTaggedSessionFirst())
        if (!entry.isThisDevice) {
            val ids = fetched.map { it.id }.toSet()
            _automations.value = _automations.value.filterKeys { it !in ids } + bySession(fetchEntryAutomations(entry))
        }
    }

    /** Reloads every entry's sessions, and the automations of the entries that have sessions. */
    suspend fun refreshAll() {
        val remote = fetchPerEntrySessions()
        CloudSessionStore.refresh()
        val local = CloudSessionStore.sessions().map { TaggedSession(it, ServerEntry.thisDevice) }
        val merged = (remote + local).sortedWith(NewestTaggedSessionFirst())
        _allSessions.value = merged
        val active = _activeEntry.value
        _sessions.value = merged.filter { it.entry.id == active.id }.map { it.session }
        val unique = merged.map { it.entry }.filterNot { it.isThisDevice }.distinctBy { it.id }
        _automations.value = bySession(fetchUniqueAutomations(unique))
    }

    /** Running automations keyed by their session. */
    private fun bySession(list: List<Automation>): Map<String, Automation> =
        list.filter { it.active && it.sessionId != null }.associateBy { it.sessionId.orEmpty() }

    /** Drops a session from both lists (archived or deleted). */
    fun removeSession(id: String) {
        _sessions.value = _sessions.value.filter { it.id != id }
        removeTagged(id)
    }

    /** Drops a session from the every-entry list only. */
    fun removeTagged(id: String) {
        _allSessions.value = _allSessions.value.filter { it.session.id != id }
    }

    /**
     * Applies a pushed session document. A session the active entry doesn't list yet is added
     * when it belongs to that entry; the every-entry list is patched too.
     */
    fun applyRealtimeUpdate(session: AgentSession) {
        val current = _sessions.value
        val previous = current.firstOrNull { it.id == session.id }
            ?: _allSessions.value.firstOrNull { it.session.id == session.id }?.session
        val merged = previous?.let { session.copy(messages = mergeMessages(it.messages, session.messages)) } ?: session
        val active = _activeEntry.value
        _sessions.value = when {
            current.any { it.id == session.id } ->
                current.map { if (it.id == session.id) merged else it }.sortedWith(NewestSessionFirst())
            !active.isThisDevice && session.nodeId == active.nodeId ->
                (current + merged).sortedWith(NewestSessionFirst())
            else -> current
        }
        patchTagged(merged)
        if (previous?.isRunningNow == true && !merged.isRunningNow) {
            DeploymentNotifications.sessionFinished(Prefs.appContext, merged)
        }
    }

    /**
     * Replaces a session in the every-entry list, keeping its entry; a session not listed yet is
     * added under the node it names.
     */
    fun patchTagged(session: AgentSession) {
        val current = _allSessions.value
        _allSessions.value = if (current.any { it.session.id == session.id }) {
            current.map {
                if (it.session.id != session.id) it
                else it.copy(session = session.copy(messages = mergeMessages(it.session.messages, session.messages)))
            }.sortedWith(NewestTaggedSessionFirst())
        } else {
            val entry = _entries.value.firstOrNull { session.nodeId != null && it.nodeId == session.nodeId } ?: return
            (current + TaggedSession(session, entry)).sortedWith(NewestTaggedSessionFirst())
        }
    }

    /**
     * Messages an update lacks are kept: the old ones the update doesn't carry, then the update's,
     * oldest first.
     */
    private fun mergeMessages(old: List<ChatMessage>, new: List<ChatMessage>): List<ChatMessage> {
        if (new.isEmpty()) return old
        fun key(m: ChatMessage) = m.id ?: "${m.role}|${m.timestamp}|${m.content}"
        val keys = new.map(::key).toSet()
        return (old.filter { key(it) !in keys } + new).sortedWith(OldestMessageFirst())
    }

    /** Renames a session on its server; null when that fails. */
    suspend fun rename(id: String, title: String): AgentSession? {
        val renamed = runCatching { ClusterClient.renameSession(id, title, entryOf(id)) }.getOrNull() ?: return null
        _sessions.value = _sessions.value.map { if (it.id == id) it.copy(title = renamed.title) else it }
        _allSessions.value = _allSessions.value.map {
            if (it.session.id == id) it.copy(session = it.session.copy(title = renamed.title)) else it
        }
        return renamed
    }

    /**
     * Starts an automation on a session of the entry labelled [entryLabel]: the goal becomes the
     * standing prompt, repeated at [cadence] until the completion marker or [maxRuns].
     * [cwd] is the caller's working directory; the automation API takes none.
     */
    suspend fun setAutomation(
        sessionId: String,
        entryLabel: String,
        @Suppress("UNUSED_PARAMETER") cwd: String?,
        goal: String,
        cadence: AutomationCadence,
        maxRuns: Int?,
    ): Boolean {
        val entry = _allSessions.value.firstOrNull { it.session.id == sessionId && it.entry.label == entryLabel }?.entry
            ?: _entries.value.firstOrNull { it.label == entryLabel }
            ?: return false
        return runCatching {
            ClusterClient.createAutomation(
                entry, sessionId, automationStandingPrompt(goal), cadence.rrule,
                AUTOMATION_COMPLETION_MARKER, maxRuns,
            )
            val started = bySession(fetchEntryAutomations(entry).filter { it.sessionId == sessionId })
            _automations.value = _automations.value + started
        }.isSuccess
    }

    /** Stops a session's automation. */
    suspend fun deleteAutomation(sessionId: String, automation: Automation): Boolean = runCatching {
        ClusterClient.stopAutomation(entryOf(sessionId), automation.id)
        _automations.value = _automations.value - sessionId
    }.isSuccess
}

/** Fetches one entry's sessions without ever failing the whole refresh. */
internal suspend fun fetchEntrySessions(entry: ServerEntry): List<TaggedSession> = try {
    // Each session is tagged with the entry it came from.
    ClusterClient.fetchSessions(entry).map { TaggedSession(it, entry) }
} catch (_: Throwable) {
    // A failing entry contributes no sessions instead of aborting the whole refresh.
    emptyList()
}

internal suspend fun fetchPerEntrySessions(): List<TaggedSession> = coroutineScope {
    // Skips this device's entry; the others are fetched concurrently, and results keep entry
    // order.
    SessionStore._entries.value
        .filterNot { it.isThisDevice }
        .map { entry -> async { fetchEntrySessions(entry) } }
        .awaitAll()
        .flatten()
}

/** Fetches one entry's automations. */
internal suspend fun fetchEntryAutomations(entry: ServerEntry): List<Automation> =
    ClusterClient.fetchAutomations(entry)

/**
 * No per-entry catch: one failed fetch cancels the siblings and rethrows here.
 */
internal suspend fun fetchUniqueAutomations(unique: List<ServerEntry>): List<Automation> = coroutineScope {
    unique.map { entry -> async { fetchEntryAutomations(entry) } }
        .awaitAll()
        .flatten()
}

internal suspend fun CoroutineScope.pollSessions() {
    while (isActive) {
        SessionStore.refreshAll()
        // Waits ten seconds after each refresh completes, so refreshes never overlap.
        delay(10_000L)
    }
}

/** Refreshes the store after the active entry changes. */
internal suspend fun refreshOnSwitch() {
    // Runs after every active-entry change, always passing true to refresh.
    SessionStore.refresh(true)
}

/**
 * Descending updatedAtMillis: the most recently updated session sorts first.
 */
class NewestSessionFirst : Comparator<AgentSession> {
    override fun compare(a: AgentSession, b: AgentSession): Int =
        compareValues(b.updatedAtMillis, a.updatedAtMillis)
}

/**
 * Newest tagged session first, by the wrapped session's updatedAtMillis, descending.
 */
class NewestTaggedSessionFirst : Comparator<TaggedSession> {
    override fun compare(a: TaggedSession, b: TaggedSession): Int =
        compareValues(b.session.updatedAtMillis, a.session.updatedAtMillis)
}

/**
 * Ascending by timestampMillis, so the oldest message comes first in merged lists.
 */
class OldestMessageFirst : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.timestampMillis, b.timestampMillis)
}
