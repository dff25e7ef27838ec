package com.ralvolor.agent.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single shared cluster-state poller. Holds the latest node list + cluster
 * status in StateFlows so every consumer observes the same data without
 * duplicating the polling work.
 *
 * Idempotent: a second `start()` call while the nodes loop is running
 * is a no-op.
 */
object ClusterPoller {

    private const val STEADY_PERIOD_MS = 15_000L
    // Cluster status is fetched in a separate, slower loop so a slow or
    // hung status fetch doesn't hold up the nodes poll.
    private const val STATUS_PERIOD_MS = 30_000L

    // One shared scope for both polls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var nodesJob: Job? = null
    private var statusJob: Job? = null

    private val _nodes = MutableStateFlow<List<ClusterNode>>(emptyList())
    val nodes: StateFlow<List<ClusterNode>> = _nodes.asStateFlow()

    private val _status = MutableStateFlow<ClusterStatus?>(null)
    /** Latest cluster status. The fetch runs in its own coroutine on a
     *  longer period so it can't gate the nodes poll. */
    val status: StateFlow<ClusterStatus?> = _status.asStateFlow()

    /** Timestamp (millis since epoch) of the last successful nodes poll. */
    private val _lastPollMillis = MutableStateFlow(0L)
    val lastPollMillis: StateFlow<Long> = _lastPollMillis.asStateFlow()

    /** Error message from the most recent failed nodes fetch; null after a success. */
    private val _pollError = MutableStateFlow<String?>(null)
    val pollError: StateFlow<String?> = _pollError.asStateFlow()

    /**
     * online is nullable; a null counts as not online.
     */
    val onlineCount: Int get() = _nodes.value.count { it.online == true }

    /** True once either a non-empty node list or a cluster status is available. */
    val hasData: Boolean get() = _nodes.value.isNotEmpty() || _status.value != null

    /**
     * Start the background poller. Idempotent — calling start() twice
     * on the same scope is a no-op.
     */
    fun start() {
        // Only the nodes loop is checked, so a stopped poller relaunches both loops.
        if (nodesJob?.isActive == true) return
        // Nodes loop — fast 15 s cadence, not coupled to status fetch timing.
        nodesJob = scope.launch {
            while (isActive) {
                // The fetch comes before the delay, so the first poll happens as soon as start()
                // is called.
                fetchNodes()
                delay(STEADY_PERIOD_MS)
            }
        }
        // Status loop — slower 30 s cadence.
        statusJob = scope.launch {
            while (isActive) {
                val s = ClusterClient.fetchClusterStatus()
                // A null status keeps the last known value instead of clearing it.
                if (s != null) _status.value = s
                delay(STATUS_PERIOD_MS)
            }
        }
    }

    fun stop() {
        // The jobs are nulled so a later start() relaunches both loops; the flows keep their last
        // values.
        nodesJob?.cancel(); nodesJob = null
        statusJob?.cancel(); statusJob = null
    }

    /** Force a one-shot poll right now: fetches nodes, then status.
     *  Does NOT cancel any scheduled loop. */
    suspend fun forceRefresh() {
        // This runs one after the other, so the status fetch waits for the nodes fetch to finish.
        fetchNodes()
        val s = ClusterClient.fetchClusterStatus()
        if (s != null) _status.value = s
    }

    private suspend fun fetchNodes() {
        // Any exception from the fetch is caught and becomes pollError; on failure the previous
        // node list and lastPollMillis are left as they were.
        runCatching { ClusterClient.fetchClusterNodes() }
            .onSuccess {
                _nodes.value = it
                _lastPollMillis.value = System.currentTimeMillis()
                _pollError.value = null
                // Mirror node status into the session records.
                SessionStore.applyNodes(it)
            }
            .onFailure { _pollError.value = it.message }
    }
}
