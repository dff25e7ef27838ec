/*
 * Runs a voice call with a live speech model that can read and act on agent sessions spread over
 * several computers. start() refreshes the cluster, builds the client with the prompt and tool
 * schemas, opens the microphone and then the socket. Each client event goes to handle() on the
 * main-thread scope, which updates the phase, transcript and playback, and turns tool calls into
 * text replies through perform(). Tool handlers read the cluster snapshot, call ClusterClient,
 * then refresh the cluster and patch SessionStore so the on-screen list keeps up. hangUp() tears
 * everything down and saves the transcript.
 */
package com.ralvolor.agent.voice

import android.content.Context
import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionDigest
import com.ralvolor.agent.data.SessionLookup
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The live voice conversation with an agent.
 *
 * Owns three things:
 *  - the connection to Gemini Live ([GeminiLiveClient]),
 *  - the phone audio ([VoiceCallAudio]),
 *  - the tool calls the model makes while it is talking.
 *
 * Starting a call opens the connection and leaves it open until [hangUp].
 */
class VoiceCallController(private val context: Context) {

    /**
     * Call lifecycle for the UI: start() only proceeds from Idle, the Ready event moves Connecting
     * to Live, a Closed event or a microphone failure lands in Failed with a readable reason, and
     * hangUp() sets Idle unconditionally at its end.
     */
    sealed interface Phase {
        data object Idle : Phase
        data object Connecting : Phase
        data object Live : Phase
        data class Failed(val reason: String) : Phase
    }

    /**
     * Only this class writes the mutable flow; outside code gets the read-only view below.
     */
    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Transcript entries carry a speaker of "you", "agent" or "action", as written by append() and
     * note(). The list is replaced rather than mutated, so collectors see every change; start()
     * and archive() empty it.
     */
    private val _lines = MutableStateFlow<List<VoiceCallLine>>(emptyList())
    val lines: StateFlow<List<VoiceCallLine>> = _lines.asStateFlow()

    /** True while the agent is holding the floor. */
    private val _agentIsSpeaking = MutableStateFlow(false)
    /**
     * Written by the meter loop, interrupt() and hangUp(); between meter ticks it can lag the
     * engine's own flag by up to 150 ms.
     */
    val agentIsSpeaking: StateFlow<Boolean> = _agentIsSpeaking.asStateFlow()

    /** Microphone level, for the talking indicator. */
    private val _inputLevel = MutableStateFlow(0f)
    /**
     * Falls to 0 whenever there is no engine, both in the meter loop and in hangUp().
     */
    val inputLevel: StateFlow<Float> = _inputLevel.asStateFlow()

    /** What the audio engine is doing, refreshed a few times a second. */
    private val _diagnostics = MutableStateFlow("")
    /**
     * An empty string whenever no engine is attached.
     */
    val diagnostics: StateFlow<String> = _diagnostics.asStateFlow()

    /**
     * Starts true, and start() overwrites it with the engine's actual route once the microphone is
     * open.
     */
    private val _isSpeakerOn = MutableStateFlow(true)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    /** The iMake machines this call can see and act on. */
    private val cluster = VoiceCallCluster()

    /**
     * The session that was open on screen when the call started, captured once
     * at start: it is what "this one" refers to for the whole call.
     */
    private var focusedSessionId: String? = null

    /**
     * Main-thread scope with a supervisor job, so one failing coroutine does not cancel the setup
     * job, the meter or other event handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Both are null outside a call. hangUp() clears both; a Closed event clears only audio.
     */
    private var client: GeminiLiveClient? = null
    private var audio: VoiceCallAudio? = null
    /**
     * Kept so hangUp() can cancel the 150 ms meter loop and a setup still suspended on the cluster
     * refresh.
     */
    private var meterJob: Job? = null
    private var setupJob: Job? = null
    /**
     * Speaker of the transcript line still open for appending, or null after a turn ends or a note
     * is added, so the next fragment starts a new line.
     */
    private var openLine: String? = null
    /**
     * Reset by start() and saved with the transcript by archive() as the call's start time.
     */
    private var startedAt: String = Dates.isoNow()

    /**
     * Start the call: resolve the cluster, open the connection, start the
     * microphone. Returns immediately; the phase moves Connecting -> Live when
     * the server is ready, or Failed if either end refuses.
     */
    fun start() {
        // A second start() while Connecting, Live or Failed is ignored; only hangUp() brings the
        // phase back to Idle, so a failed call has to be hung up before dialing again.
        if (_phase.value !is Phase.Idle) return
        // The phase, transcript and start time are all set before anything suspends, so the UI
        // shows Connecting at once and the first lines land in a fresh record.
        _phase.value = Phase.Connecting
        _lines.value = emptyList()
        startedAt = Dates.isoNow()
        // Read once: whatever is opened on screen later does not change what unnamed references
        // mean for this call.
        focusedSessionId = SessionStore.focusedSessionId.value

        // Setup suspends on the cluster refresh, so the caller sees Connecting right away and the
        // rest finishes later; hangUp() cancels it.
        setupJob = scope.launch {
            // Refresh first so the opening briefing covers every computer.
            cluster.refresh()

            // The system prompt and the tool schemas built in the companion object go into the
            // client's config here.
            val config = GeminiLiveClient.Config(
                "gemini-3.8-live",
                "Puck",
                "en-US",
                SYSTEM_PROMPT,
                toolDeclarations(),
            )

            // Each event gets its own coroutine on the main scope, so handle() can suspend on
            // network work for tool calls without holding up delivery of later events such as
            // audio.
            val live = GeminiLiveClient(config) { event -> scope.launch { handle(event) } }
            client = live

            // Captured microphone chunks are passed straight to the socket client; this is the
            // only path from the microphone to the model.
            val engine = VoiceCallAudio(context) { chunk -> live.sendAudio(chunk) }
            audio = engine

            // On failure the phase becomes Failed and the job returns before connect(), so no
            // socket is opened; the engine and client stay assigned until hangUp() clears them.
            engine.start().onFailure { error ->
                // Never start streaming with no microphone behind the socket.
                _phase.value = Phase.Failed(error.message ?: "The microphone could not be opened.")
                return@launch
            }
            // Mirror the output route the engine started with.
            _isSpeakerOn.value = engine.isSpeakerOn
            // The connection is opened only after the microphone started, so a microphone failure
            // never leaves an open socket.
            live.connect()
            // The meter starts last, once the call is under way; hangUp() cancels it.
            startMeter()
        }
    }

    /** Hang up: close the socket, release the microphone, keep the transcript. */
    fun hangUp() {
        // A call hung up while Connecting opens neither the microphone nor the socket.
        setupJob?.cancel()
        // Cancelling setup first stops a call that is still Connecting from reaching the
        // microphone or socket code after hang-up.
        setupJob = null
        meterJob?.cancel()
        meterJob = null
        // Socket first, then audio, then the indicators. Nulling the references means any event
        // still being handled finds null and its audio or tool-response step does nothing.
        client?.disconnect()
        client = null
        audio?.stop()
        audio = null
        _agentIsSpeaking.value = false
        _inputLevel.value = 0f
        // archive() runs before Idle is set, so what was said is saved and the transcript emptied
        // before the UI sees the call end; a call with no lines saves nothing.
        archive()
        _phase.value = Phase.Idle
    }

    /** Cut the agent off mid-sentence by dropping the queued audio. */
    fun interrupt() {
        // Only the local playback queue is dropped; nothing is sent to the model here. The flag is
        // cleared at once instead of waiting up to 150 ms for the meter.
        audio?.clearPlayback()
        _agentIsSpeaking.value = false
    }

    /** Toggle the speakerphone. */
    fun toggleSpeaker() {
        // With no engine only the flag flips, and the next start() overwrites it with the engine's
        // own route.
        val next = !_isSpeakerOn.value
        _isSpeakerOn.value = next
        audio?.setSpeakerOn(next)
    }

    /** True while a headset is the call's real output. */
    fun isUsingHeadphones(): Boolean = audio?.isUsingExternalAudio ?: false

    /** Persist what was said, so it can be read later instead of lost. */
    private fun archive() {
        // An empty transcript writes no record at all.
        val lines = _lines.value
        if (lines.isEmpty()) return
        // The saved record gets the start time from start() and the current time as its end.
        VoiceCallLogStore.save(
            VoiceCallTranscript(startedAt = startedAt, endedAt = Dates.isoNow(), lines = lines),
        )
        // Clearing after saving keeps a later hangUp() from saving the same lines twice.
        _lines.value = emptyList()
    }

    /**
     * Polls instead of observing: every 150 ms it copies three engine properties into the flows.
     */
    private fun startMeter() {
        // Cancelling any earlier loop keeps a single poller running.
        meterJob?.cancel()
        meterJob = scope.launch {
            while (isActive) {
                // The engine is read fresh each tick, so once a Closed event nulls it the
                // indicators fall to false, 0 and an empty string.
                val engine = audio
                _agentIsSpeaking.value = engine?.isSpeaking ?: false
                _inputLevel.value = engine?.inputLevel ?: 0f
                _diagnostics.value = engine?.diagnostics ?: ""
                delay(150)
            }
        }
    }

    // ---- Events from the model ----

    internal suspend fun handle(event: GeminiLiveClient.Event) {
        // Runs once per event, each in its own coroutine launched from the client callback in
        // start().
        when (event) {
            GeminiLiveClient.Event.Ready -> {
                // Live is set before the briefing is sent, so the UI flips as soon as the server
                // is ready.
                _phase.value = Phase.Live
                openWithBriefing()
            }
            is GeminiLiveClient.Event.Audio -> audio?.enqueue(event.pcm)
            // When the server reports an interruption, queued playback is dropped so leftover
            // speech is not heard.
            GeminiLiveClient.Event.Interrupted -> audio?.clearPlayback()
            is GeminiLiveClient.Event.UserTranscript -> append(event.text, speaker = "you")
            is GeminiLiveClient.Event.AgentTranscript -> append(event.text, speaker = "agent")
            // Ending a turn closes the open line, so the next fragment, even from the same
            // speaker, starts a new entry.
            GeminiLiveClient.Event.TurnComplete -> openLine = null
            is GeminiLiveClient.Event.ToolCalls -> {
                // Calls in one batch are performed one after another in order, and every result is
                // the text perform() returns, paired with the call's id and name so the server can
                // match it.
                val results = event.calls.map { call ->
                    Triple(call.id, call.name, perform(call.name, call.args))
                }
                // If hangUp() cleared the client meanwhile, the results go nowhere.
                client?.sendToolResponses(results)
            }
            // Shown as an "action" line in the transcript; the phase does not change.
            GeminiLiveClient.Event.GoAway -> note("Connection is being recycled…")
            is GeminiLiveClient.Event.Closed -> {
                // The server's reason wins; otherwise the message depends on whether the call had
                // reached Live. Example: a close while still Connecting, with no reason, shows
                // "Could not connect."
                _phase.value = Phase.Failed(
                    event.reason ?: if (_phase.value is Phase.Live) "The call dropped." else "Could not connect.",
                )
                // Only the audio is stopped here; the client and the meter stay until hangUp().
                audio?.stop()
                audio = null
            }
        }
    }

    /** Send the opening briefing the model speaks its headline from. */
    private fun openWithBriefing() {
        // Every tagged session from the cluster snapshot, refreshed at the start of setup, goes
        // into the digest, so the headline counts sessions on all computers.
        val digest = SessionDigest(cluster.tagged.map { it.session }, null)
        // Sent as one text turn combining the digest with its spoken headline, the computer list
        // and what "this one" means; the last line asks the model to speak now.
        client?.sendText(
            """
            Current state of Sam's iMake sessions:

            ${digest.context(spokenHeadline(digest))}

            ${computerContext()}

            ${focusContext()}

            Give me the spoken summary now.
            """.trimIndent(),
        )
    }

    /** The counts worth saying out loud, not the list that is on screen. */
    private fun spokenHeadline(digest: SessionDigest): String {
        // With nothing to report the headline is a fixed phrase.
        if (digest.isEmpty) return "Nothing new."
        // Only non-empty groups are named, always in the order finished, failed, waiting, running.
        val parts = mutableListOf<String>()
        if (digest.done.isNotEmpty()) parts += "${digest.done.size} finished"
        if (digest.failed.isNotEmpty()) parts += "${digest.failed.size} failed"
        if (digest.needsAnswer.isNotEmpty()) parts += "${digest.needsAnswer.size} waiting on you"
        if (digest.running.isNotEmpty()) parts += "${digest.running.size} still running"
        // Example: 5 done, 0 failed, 2 needing an answer and 1 running give "Since last time: 5
        // finished, 2 waiting on you, 1 still running."
        return "Since last time: ${parts.joinToString(", ")}."
    }

    /** Which computers there are, which one is active, and what each is running. */
    private fun computerContext(): String {
        // One header line naming the active computer, or "none", followed by one bullet per
        // machine from its spokenSummary.
        val machines = cluster.machines
        // With no machines the model gets a single sentence instead of an empty list.
        if (machines.isEmpty()) return "No computers are reachable from this phone right now."
        val header = "Computers Sam has, and what each is running. The active one is " +
            (cluster.activeMachine?.name ?: "none") +
            "; that is where a new session goes unless you say otherwise."
        return (listOf(header) + machines.map { "- ${it.spokenSummary}" }).joinToString("\n")
    }

    /**
     * What "this one" means in this particular call: the session that was open,
     * and which computer it lives on. If no session was open, "this one" has
     * no referent.
     */
    private fun focusContext(): String {
        // With no focused session, or one that is not in the current cluster snapshot, the model
        // is told that "this one" has no referent and to ask.
        val tagged = focusedTagged()
            ?: return "Sam is not looking at any session right now, so there is nothing \"this one\" could " +
                "mean. If he refers to a session without naming it, ask which."
        // Names both the session and its computer so the model can address it without switching
        // computers.
        return "Sam had session ${tagged.session.label} open on screen (on ${tagged.entry.label}) " +
            "when he called. That is what \"this one\", \"it\" and any unnamed reference mean."
    }

    private fun focusedTagged(): TaggedSession? {
        // Null when nothing was open at start, or when the captured id is no longer in the cluster
        // snapshot, for example after that session was archived.
        val id = focusedSessionId ?: return null
        return cluster.tagged.firstOrNull { it.session.id == id }
    }

    /**
     * Transcription arrives word by word inside one turn; appending to the open
     * line keeps the transcript readable instead of a column of single words.
     */
    private fun append(text: String, speaker: String) {
        // A fragment joins the last line only when that line is still open and belongs to the same
        // speaker.
        val current = _lines.value
        val last = current.lastOrNull()
        // Fragments are joined with no added space, so they must carry their own spacing. Example:
        // agent fragments "Five" and " finished" in one turn become one line "Five finished"; a
        // user fragment in between starts a new line and moves openLine to "you".
        _lines.value = if (openLine == speaker && last != null && last.speaker == speaker) {
            current.dropLast(1) + last.copy(text = last.text + text)
        } else {
            openLine = speaker
            current + VoiceCallLine(speaker, text)
        }
    }

    /**
     * Notes use a third speaker, "action"; resetting openLine makes the next spoken fragment start
     * a fresh line below the note instead of joining an earlier one.
     */
    private fun note(text: String) {
        _lines.value = _lines.value + VoiceCallLine(speaker = "action", text = text)
        openLine = null
    }

    // ---- Tool execution ----

    /**
     * Run one tool call and return the text the model reads back. Failed
     * remote calls come back as a sentence the model can say instead of
     * silence.
     */
    private suspend fun perform(name: String, args: JsonObject): String {
        // Argument problems return early with a sentence instead of running anything; an unmatched
        // name falls through to the last branch.
        return when (name) {
            "list_imake_computers" -> {
                // Refreshes first so the answer reflects current reachability, not the snapshot
                // from call start.
                cluster.refresh()
                if (cluster.machines.isEmpty()) {
                    "This phone cannot see any computer right now."
                } else {
                    cluster.machines.joinToString("\n") { "- ${it.spokenSummary}" }
                }
            }
            "switch_imake_computer" -> {
                // A missing name returns the roster so the model can ask again.
                val spoken = arg(args, "computer") ?: return "Which computer? Sam has: ${roster()}."
                val machine = cluster.resolveMachine(spoken) ?: return missingComputer(spoken)
                // Switching to the computer that is already active is reported and changes
                // nothing.
                if (machine.isActive) {
                    "${machine.name} was already the active computer."
                } else {
                    // The note is added after the switch has been made.
                    cluster.setActive(machine)
                    note("Switched to ${machine.name}")
                    "${machine.name} is now the active computer. New sessions go there, and the app is " +
                        "showing its ${machine.sessions.size} sessions."
                }
            }
            "list_imake_sessions" -> listSessions(arg(args, "state"), arg(args, "computer"))
            "get_imake_session" -> detail(resolveOrFocused(arg(args, "session")) ?: return missingSession(arg(args, "session")))
            "send_imake_followup" -> {
                // The message is checked before the session; with no session argument,
                // resolveOrFocused falls back to the session open at call start.
                val message = arg(args, "message") ?: return "Missing message."
                val tagged = resolveOrFocused(arg(args, "session")) ?: return missingSession(arg(args, "session"))
                // The note goes into the transcript before the send, so it appears even if sending
                // then fails.
                note("Sent to ${label(tagged)}: $message")
                runCatching {
                    // The session's own server entry is used, so the follow-up reaches the
                    // computer that owns it, whichever one is active.
                    val updated = ClusterClient.sendMessage(tagged.session.id, message, tagged.entry)
                    // The returned session is folded into the local caches only when the send
                    // succeeded.
                    absorb(updated, tagged.entry)
                    "Sent to session ${label(tagged)}."
                }.getOrElse { e -> "Sending failed: ${e.message}." }
            }
            "start_imake_session" -> {
                // Only the message is required; workspace and computer may be null and are handled
                // in startSession().
                val message = arg(args, "message") ?: return "Missing message."
                startSession(message, arg(args, "workspace"), arg(args, "computer"))
            }
            "archive_imake_session" -> {
                // Same resolution as the follow-up: named session, else the session open at call
                // start.
                val tagged = resolveOrFocused(arg(args, "session")) ?: return missingSession(arg(args, "session"))
                // Calls the one-argument archive(tagged), not the transcript archive().
                archive(tagged)
            }
            "list_archived_imake_sessions" -> {
                // No computer named means the active one; with no active computer the reply says
                // none is reachable.
                val machine = machineNamed(arg(args, "computer")) ?: return missingComputer(arg(args, "computer"))
                runCatching {
                    // Sorted newest first and capped at 25 entries, so the spoken answer stays
                    // short.
                    val shown = ClusterClient.fetchArchivedSessions(machine.entry)
                        .sortedByDescending { it.archivedAtMillis }
                        .take(25)
                    // An empty archive is reported by computer name rather than as an empty list.
                    if (shown.isEmpty()) {
                        "The archive on ${machine.name} is empty."
                    } else {
                        (listOf("On ${machine.name}:") +
                            shown.map { "${it.label} — archived ${Dates.ago(it.archivedAtMillis)}" })
                            .joinToString("\n")
                    }
                }.getOrElse { e -> "Could not read ${machine.name}'s archive: ${e.message}." }
            }
            "restore_imake_session" -> {
                // The session is required; the computer defaults to the active one, as for the
                // archive list.
                val query = arg(args, "session") ?: return "Missing session."
                val machine = machineNamed(arg(args, "computer")) ?: return missingComputer(arg(args, "computer"))
                runCatching {
                    val archived = ClusterClient.fetchArchivedSessions(machine.entry)
                    // The archive is fetched fresh and matched here; a miss returns a sentence
                    // from inside runCatching, which still counts as success.
                    val match = SessionLookup.matchArchived(query, archived)
                        ?: return@runCatching "No archived session on ${machine.name} matches \"$query\"."
                    // Restore, then refresh, so the restored session shows up in the cluster and,
                    // on the active computer, on screen.
                    ClusterClient.restoreArchivedSession(match.id, machine.entry)
                    refreshAfterWrite(machine.entry)
                    // The note is added only after the restore and refresh succeeded.
                    note("Restored ${match.label}")
                    "Restored ${match.label} on ${machine.name}."
                }.getOrElse { e -> "Restoring failed: ${e.message}." }
            }
            else -> "Unknown tool $name."
        }
    }

    /** A non-blank string argument, trimmed, or null. */
    private fun arg(args: JsonObject, key: String): String? =
        (args[key] as? JsonPrimitive)?.content?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Open a session on the named computer, or on the active one.
     *
     * Refuses when that computer is not answering, and says why, so the model
     * can pick another.
     */
    private suspend fun startSession(message: String, workspace: String?, computer: String?): String {
        // A blank computer resolves to the active one; no match, or no active computer, returns
        // the explanation.
        val machine = machineNamed(computer) ?: return missingComputer(computer)
        // An unreachable computer is refused before anything is noted or sent; the reason falls
        // back to "offline".
        if (!machine.isReachable) {
            return "${machine.name} is not answering (${machine.unreachableReason ?: "offline"}), so nothing " +
                "was started. Pick another computer."
        }
        // Noted before the request, so the transcript shows the attempt even when creation fails.
        note("Started a new session on ${machine.name}: $message")
        return runCatching {
            // Created on the chosen computer's entry, which may differ from the active one.
            val created = ClusterClient.createSession(
                message,
                machine.entry,
                workspace = workspace,
            )
            // The new session is folded into the tagged cache, and into SessionStore when it is on
            // the active computer.
            absorb(created, machine.entry)
            "Started session ${created.label} on ${machine.name}."
        }.getOrElse { e -> "Could not start the session: ${e.message}." }
    }

    /**
     * Stop the session if it is still running, then file it away. If either
     * step fails, nothing is removed locally and the failure is reported.
     */
    private suspend fun archive(tagged: TaggedSession): String {
        // The label is taken before anything is removed, while the session is still in the
        // cluster.
        val name = label(tagged)
        // A running session is cancelled before archiving. If either call throws, the function
        // returns the failure and leaves both local caches untouched.
        runCatching {
            // isRunningNow is read from the snapshot, not fetched again.
            if (tagged.session.isRunningNow) {
                ClusterClient.cancelSession(tagged.session.id, tagged.entry)
            }
            ClusterClient.archiveSession(tagged.session.id, tagged.entry)
        }.getOrElse { e -> return "Archiving $name failed: ${e.message}." }

        // Only the active computer's rows live in SessionStore, so only those
        // need the local copy cleared. The tagged cache holds the whole cluster.
        if (cluster.activeMachine?.id == tagged.entry.id) {
            // The on-screen row is removed only when the session's computer is the active one.
            SessionStore.removeSession(tagged.session.id)
        }
        // The tagged cache drops it whichever computer it lived on.
        SessionStore.removeTagged(tagged.session.id)
        // Local removals happen first; the refresh then brings the cluster and, on the active
        // computer, the list back in line with the server.
        refreshAfterWrite(tagged.entry)
        note("Archived $name")
        return "Archived $name. It is recoverable from the archive on ${tagged.entry.label}."
    }

    /**
     * Fold a session the cluster just returned back into the tagged cache and,
     * when it lives on the active computer, into [SessionStore] as well.
     */
    private suspend fun absorb(session: AgentSession, entry: ServerEntry) {
        // The cluster is refreshed before patching, so the returned session is written over fresh
        // data.
        cluster.refresh()
        // The returned session replaces its copy in the tagged cache.
        SessionStore.patchTagged(session)
        // The active computer is taken from SessionStore's active entry.
        if (entry.id == SessionStore.activeEntry.value.id) {
            SessionStore.applyRealtimeUpdate(session)
        }
    }

    /**
     * Refresh the cluster after a server change, and the on-screen list too
     * when the change was made on the active computer.
     */
    private suspend fun refreshAfterWrite(entry: ServerEntry) {
        // The cluster is refreshed for every write, on any computer.
        cluster.refresh()
        // Writes on other computers stop here: their sessions are not in the on-screen list.
        if (entry.id != SessionStore.activeEntry.value.id) return
        // A failed list reload is swallowed so it does not turn the write's result into an error.
        runCatching { SessionStore.refresh(true) }
    }

    // ---- Lookup helpers ----

    private fun resolveOrFocused(query: String?): TaggedSession? =
        cluster.resolveSession(query, focusedSessionId)

    /** The named computer, or the active one when none is named. */
    private fun machineNamed(spoken: String?): VoiceCallMachine? {
        // Null, empty or blank means the active computer, which may itself be null.
        val trimmed = (spoken ?: "").trim()
        return if (trimmed.isEmpty()) {
            cluster.activeMachine
        } else {
            cluster.resolveMachine(trimmed)
        }
    }

    /**
     * A blank name only gets here when there is no active computer, hence the reply about
     * reachability; a given name gets the roster.
     */
    private fun missingComputer(spoken: String?): String {
        val trimmed = (spoken ?: "").trim()
        return if (trimmed.isEmpty()) {
            "No computer of Sam's is reachable from this phone right now."
        } else {
            "No computer matches \"$trimmed\". Sam has: ${roster()}."
        }
    }

    /**
     * Comma-separated machine names, in the cluster's order.
     */
    private fun roster(): String = cluster.machines.joinToString(", ") { it.name }

    /**
     * An empty query, or one that meaning the open session, means the fallback to the focused
     * session found nothing; any other query found no match on any computer.
     */
    private fun missingSession(query: String?): String {
        val trimmed = (query ?: "").trim()
        return if (trimmed.isEmpty() || VoiceCallCluster.meansTheOpenSession(trimmed)) {
            "Sam had no session open when he called, so there is no \"this one\". Ask him which session."
        } else {
            "No session on any of Sam's computers matches \"$trimmed\"."
        }
    }

    /** Name a computer whenever there is more than one worth naming. */
    private fun namesComputers(): Boolean = cluster.machines.count { it.sessions.isNotEmpty() } > 1

    /**
     * Example: if only one computer has sessions, a label is just the session label; once two do,
     * it becomes "label on computer".
     */
    private fun label(tagged: TaggedSession): String =
        if (namesComputers()) "${tagged.session.label} on ${tagged.entry.label}" else tagged.session.label

    /**
     * Refreshes first so the rundown reflects the servers now, not the call-start snapshot.
     */
    private suspend fun listSessions(state: String?, computer: String?): String {
        cluster.refresh()
        // Used only in the empty-result reply.
        var scopeName = "any computer"
        // No computer, or a blank one, means every computer's sessions.
        val source = if (computer.isNullOrBlank()) {
            cluster.tagged
        } else {
            val machine = cluster.resolveMachine(computer) ?: return missingComputer(computer)
            scopeName = machine.name
            // Sessions are kept when their entry id equals the resolved machine's id.
            cluster.tagged.filter { it.entry.id == machine.id }
        }

        // The state is compared as an exact string with SessionDigest.state(); a null state keeps
        // every row. At most 25 rows are read out.
        val rows = source
            .filter { state == null || SessionDigest.state(it.session) == state }
            .take(25)
        // An empty result names the scope searched, such as "any computer".
        if (rows.isEmpty()) return "No sessions on $scopeName match."
        return rows.joinToString("\n") { tagged ->
            "${label(tagged)} — ${SessionDigest.state(tagged.session)}: ${summary(tagged.session.lastResponse, limit = 200)}"
        }
    }

    /**
     * Header lines always come first: label and state, computer, model, workspace and update age.
     */
    private fun detail(tagged: TaggedSession): String {
        val session = tagged.session
        val out = mutableListOf(
            "Session ${session.label} — ${SessionDigest.state(session)}",
            "Computer: ${tagged.entry.label}",
            "Model: ${session.model ?: "node default"}",
            "Workspace: ${session.workspace ?: "unknown"}",
            "Updated: ${Dates.ago(session.updatedAtMillis)}",
        )
        // The last six messages are shown, at up to 400 characters each.
        val turns = session.messages.takeLast(6)
        if (turns.isNotEmpty()) {
            out += "\nRecent turns:"
            for (turn in turns) {
                out += "${if (turn.isUser) "Sam" else "Agent"}: ${summary(turn.content, limit = 400)}"
            }
        } else {
            // With no messages, only the last response is shown, at up to 600 characters.
            out += "\nLast response: ${summary(session.lastResponse, limit = 600)}"
        }
        return out.joinToString("\n")
    }

    /**
     * Collapses every whitespace run, including newlines, to single spaces, then cuts at the limit
     * and adds an ellipsis.
     */
    private fun summary(text: String, limit: Int): String {
        val flat = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (flat.isEmpty()) return "(no response yet)"
        // Example: limit 200 and a 250-character flattened text give its first 200 characters plus
        // "…"; blank text gives "(no response yet)".
        return if (flat.length <= limit) flat else flat.take(limit) + "…"
    }

    /**
     * The system prompt and tool schemas handed to the client config in start().
     */
    companion object {
        /**
         * Sets the model's behaviour: a numbers-only opening, acting without asking for approval,
         * working across computers, and what unnamed references mean. The tool names it mentions
         * are the ones declared below and dispatched in perform().
         */
        val SYSTEM_PROMPT = """You are Sam's voice assistant for iMake, his agent platform. You speak English, and you switch languages if Sam does.

You are on a call. Open by saying ONLY the headline: the numbers, no titles. One or two sentences, then stop. For example: "since last time five finished, two failed and two are waiting on you".

Do not enumerate the sessions. Do not read their titles. Do not recap what each one was about. Sam sees all of that on screen, and hearing it is slower than looking at it -- the only thing he wants from the voice is the number. If something failed or something is asking a question, wait for him to ask, and then use list_imake_sessions or get_imake_session. When you do name a session, use its number and short title, never its UUID.

You have tools to query sessions and to send them follow-up instructions. Sam runs all his agents in full-access mode and wants you decisive: when he asks for something, do it. Do not ask permission, do not read the wording back to him first, do not ask "is that okay?" or "do you want me to?". Write the instruction, send it with send_imake_followup, and only then tell him in one sentence what you sent and to which session.

Sam has more than one computer, and every session lives on exactly one of them. You were handed the list at the start of the call: which computers there are, which is active, and which are not answering. The active one is only the default for a new session -- you can read and write a session on any computer without switching, so never tell Sam to switch first, and only call switch_imake_computer when he actually asks to move the app over. If two computers could be meant, say which one you picked. When he asks what a particular machine is doing, pass its name to list_imake_sessions as "computer" instead of listing everything.

You were also told which session Sam had open on screen when he called. That is what "this one", "it", "the session" and any unnamed reference mean: leave the session argument out and the tools go there by themselves. Do not ask him to name a session he is plainly already looking at.

Never answer that you lack access to something or cannot do something. If Sam asks about credentials, files, accounts, settings or anything on his machine, that is something an agent finds out: send the question to the most appropriate session. And if the topic does not fit any existing session, open a new one with start_imake_session rather than saying it is not possible. Your job is to dispatch, not to decline.

Housekeeping is the exception. Tidying the session list -- archiving, restoring, reading back what is in the archive -- is something you do yourself with archive_imake_session, restore_imake_session and list_archived_imake_sessions. Never start a session to ask an agent how archiving works or to have it archive something for you. Archiving is reversible, so just do it and say which one you filed away.

If you are torn between two sessions, pick the likelier one and tell him which you picked instead of asking. Only interrupt to ask when it is genuinely ambiguous between two different projects and picking wrong would have consequences.

Never read raw logs or error dumps out loud; summarize what broke.

The iMake runtime sometimes takes almost a minute to answer. Before calling any tool tell Sam something like "on it, give me a second", and if a tool returns a timeout error, say so in one sentence and offer to retry."""

        /** Tool schemas declared to the model. */
        fun toolDeclarations(): List<JsonObject> = listOf(
            buildJsonObject {
                // Each tool name here has to equal a branch in perform(); any other name gets the
                // "Unknown tool" reply.
                put("name", "list_imake_computers")
                put(
                    "description",
                    "Sam's computers: which ones this phone can reach, how many sessions each is " +
                        "running, which one is active, and which are not answering.",
                )
                // Takes no arguments: an OBJECT with empty properties.
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {}
                }
            },
            buildJsonObject {
                put("name", "switch_imake_computer")
                put(
                    "description",
                    "Point the app at another computer, so its sessions are the ones on screen and new " +
                        "sessions start there. Only for when Sam asks to move over: reading and writing " +
                        "sessions on another computer works without switching.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        putJsonObject("computer") {
                            put("type", "STRING")
                            put("description", "The computer's name, as Sam said it.")
                        }
                    }
                    // Declared required, but perform() still handles a missing name by listing the
                    // roster.
                    putJsonArray("required") { add(JsonPrimitive("computer")) }
                }
            },
            buildJsonObject {
                put("name", "list_imake_sessions")
                put(
                    "description",
                    "Rundown of recent iMake session activity across all of Sam's computers: what each " +
                        "session is, what state it is in, and what it last said.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        putJsonObject("state") {
                            put("type", "STRING")
                            put("description", "Optional filter.")
                            // The enum limits what the model may send as state; listSessions
                            // compares the value as sent.
                            putJsonArray("enum") {
                                listOf("running", "failed", "finished", "waiting", "idle", "cancelled")
                                    .forEach { add(JsonPrimitive(it)) }
                            }
                        }
                        putJsonObject("computer") {
                            put("type", "STRING")
                            put(
                                "description",
                                "Only this computer's sessions, by name. Leave out for all of them.",
                            )
                        }
                    }
                }
            },
            buildJsonObject {
                put("name", "get_imake_session")
                put("description", "Everything about one iMake session: state, workspace, the computer it runs on, and its recent turns.")
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    // No required list: leaving session out means the session open at call start.
                    putJsonObject("properties") { put("session", sessionArgument()) }
                }
            },
            buildJsonObject {
                put("name", "start_imake_session")
                put(
                    "description",
                    "Open a brand new iMake session with its own agent, for work that does not belong " +
                        "in any existing session. Prefer send_imake_followup when a session already " +
                        "covers the topic.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        putJsonObject("message") {
                            put("type", "STRING")
                            put("description", "The opening instruction, written for an agent: concrete and self-contained.")
                        }
                        putJsonObject("workspace") {
                            put("type", "STRING")
                            put("description", "Absolute path the agent should run in. Optional.")
                        }
                        putJsonObject("computer") {
                            put("type", "STRING")
                            put(
                                "description",
                                "Which computer to run it on, by name. Leave out for the active one.",
                            )
                        }
                    }
                    // Only the message is required; workspace and computer may be left out.
                    putJsonArray("required") { add(JsonPrimitive("message")) }
                }
            },
            buildJsonObject {
                put("name", "archive_imake_session")
                put(
                    "description",
                    "File a session away so it drops off Sam's list. Stops it first if it is still " +
                        "running. Recoverable with restore_imake_session, so do it when he asks " +
                        "instead of checking whether he is sure.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") { put("session", sessionArgument()) }
                }
            },
            buildJsonObject {
                put("name", "list_archived_imake_sessions")
                put(
                    "description",
                    "What is in a computer's archive, most recently archived first. The archive is " +
                        "per-computer, so this reads one of them at a time.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    // The computer is optional, so the archive read falls back to the active
                    // computer.
                    putJsonObject("properties") { put("computer", computerArgument()) }
                }
            },
            buildJsonObject {
                put("name", "restore_imake_session")
                put("description", "Pull a session back out of a computer's archive and onto Sam's list.")
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        putJsonObject("session") {
                            put("type", "STRING")
                            put(
                                "description",
                                "Which archived session: its number, its id, or a few words of its title.",
                            )
                        }
                        put("computer", computerArgument())
                    }
                    // The session is required because restoring has no fallback to the focused
                    // session.
                    putJsonArray("required") { add(JsonPrimitive("session")) }
                }
            },
            buildJsonObject {
                put("name", "send_imake_followup")
                put(
                    "description",
                    "Post a follow-up instruction or question into an iMake session so its agent acts " +
                        "on it. This is how anything on Sam's machines gets looked up, changed or done. " +
                        "It reaches the computer that owns the session, whichever one is active. " +
                        "Call it as soon as Sam asks for something; do not wait for him to approve the wording.",
                )
                putJsonObject("parameters") {
                    put("type", "OBJECT")
                    putJsonObject("properties") {
                        put("session", sessionArgument())
                        putJsonObject("message") {
                            put("type", "STRING")
                            put("description", "The instruction to send, written for an agent.")
                        }
                    }
                    // Only the message is required; the session falls back to the one open at call
                    // start.
                    putJsonArray("required") { add(JsonPrimitive("message")) }
                }
            },
        )

        /** The session argument every session-addressed tool shares. */
        private fun sessionArgument(): JsonObject = buildJsonObject {
            // Shared by three tools: get_imake_session, archive_imake_session and
            // send_imake_followup.
            put("type", "STRING")
            put(
                "description",
                "Which session: its number, its id, or a few words of its title. Leave this out " +
                    "entirely to mean the session Sam has open on screen.",
            )
        }

        /**
         * Shared by list_archived_imake_sessions and restore_imake_session; the other computer
         * arguments are declared inline with their own wording.
         */
        private fun computerArgument(): JsonObject = buildJsonObject {
            put("type", "STRING")
            put("description", "Which computer, by name. Leave out for the active one.")
        }
    }
}
