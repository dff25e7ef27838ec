package com.ralvolor.agent.voice

import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ServerEntry
import com.ralvolor.agent.data.SessionLookup
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.TaggedSession
import java.text.Normalizer
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The machine fleet as the voice loop sees it — one [VoiceCallMachine]
 * per cluster entry, each carrying its sessions (or the reason they could
 * not be loaded), plus the shared verbs that act on the fleet: refresh it,
 * switch the selected machine, and resolve a spoken session reference.
 */
internal class VoiceCallCluster {
    var machines: List<VoiceCallMachine> = emptyList()
        private set

    /** All sessions across the fleet, newest first, tagged with their machine. */
    val tagged: List<TaggedSession>
        get() = machines
            .flatMap { machine -> machine.sessions.map { TaggedSession(it, machine.entry) } }
            .sortedByDescending { it.session.updatedAtMillis }

    /** The machine currently selected for this call, if any is known. */
    val activeMachine: VoiceCallMachine?
        get() = machines.firstOrNull { it.isActive }

    /** (Re)fetch every machine in parallel — one unreachable box never blocks the rest. */
    suspend fun refresh() {
        coroutineScope {
            val entries = SessionStore.visibleEntries
            val activeId = SessionStore.activeEntry.value.id
            val fetched = entries.filter { !it.isThisDevice }
                .map { entry ->
                    async { entry.id to runCatching { ClusterClient.fetchSessions(entry) } }
                }
                .awaitAll()
                .toMap()
            machines = entries.mapNotNull { entry ->
                val result = fetched[entry.id] ?: return@mapNotNull null
                VoiceCallMachine(
                    entry = entry,
                    sessions = result.getOrNull()
                        ?.sortedByDescending { it.updatedAtMillis }
                        ?: emptyList(),
                    isActive = entry.id == activeId,
                    unreachableReason = result.exceptionOrNull()?.let { shortReason(it) },
                )
            }
        }
    }

    /**
     * Switches the app's active cluster entry to [machine]. Only the
     * in-memory active flags flip here; the fleet is not re-fetched.
     */
    fun setActive(machine: VoiceCallMachine) {
        if (machine.id == SessionStore.activeEntry.value.id) return
        SessionStore.switchEntry(machine.entry)
        machines = machines.map { it.copy(isActive = it.id == machine.id) }
    }

    /** Resolves a spoken reference to a session across the fleet, or null. */
    fun resolveSession(query: String?, focusedId: String?): TaggedSession? =
        resolveSession(query, tagged, focusedId)

    /** Resolves a spoken reference to a machine, or null — never a guess. */
    fun resolveMachine(spoken: String): VoiceCallMachine? = matchMachine(spoken, machines)

    companion object {
        /**
         * Resolves a spoken session reference across a fleet. A missing,
         * blank, or "this one"-style reference means the focused session.
         * Anything else goes through [SessionLookup.matchSession]'s fuzzy
         * rules, across the whole fleet. Null when nothing confident matches.
         */
        fun resolveSession(
            query: String?,
            tagged: List<TaggedSession>,
            focusedId: String?,
        ): TaggedSession? {
            val trimmed = query?.trim().orEmpty()
            if (trimmed.isEmpty() || meansTheOpenSession(trimmed)) {
                return tagged.firstOrNull { it.session.id == focusedId }
            }
            val hit = SessionLookup.matchSession(trimmed, tagged.map { it.session }) ?: return null
            return tagged.firstOrNull { it.session.id == hit.id }
        }

        fun meansTheOpenSession(query: String): Boolean = normalized(query) in setOf(
            "this", "this one", "this session", "the open one", "the open session",
            "the current one", "the current session", "the one on screen", "the one im looking at",
            "current", "open",
            // Spanish peers.
            "esta", "esta sesion", "la de la pantalla", "la que tengo abierta", "la abierta",
        )

        /**
         * Matches a spoken machine name to exactly one machine, strictest tier
         * first — ids, exact names, then containment either direction. Returns
         * null on no match OR on an ambiguous match at ANY tier: two machines
         * named "mac" must never silently switch to either of them, not even at
         * an exact tier.
         */
        fun matchMachine(spoken: String, machines: List<VoiceCallMachine>): VoiceCallMachine? {
            val needle = normalized(spoken)
            if (needle.isEmpty()) return null
            val tiers: List<(VoiceCallMachine) -> Boolean> = listOf(
                { normalized(it.id) == needle },
                { normalized(it.name) == needle },
                { normalized(it.name).contains(needle) },
                { normalized(it.name).length >= 3 && needle.contains(normalized(it.name)) },
            )
            for (tier in tiers) {
                val hits = machines.filter(tier)
                if (hits.size == 1) return hits.first()
                if (hits.size > 1) return null
            }
            // Word overlap as a last resort — never resolve on a tie.
            val words = needle.split(' ').filter(String::isNotEmpty).toSet()
            val scored = machines
                .map { machine ->
                    machine to normalized(machine.name).split(' ').toSet().intersect(words).size
                }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
            val best = scored.firstOrNull() ?: return null
            if (scored.size > 1 && scored[1].second >= best.second) return null
            return best.first
        }

        fun normalized(text: String): String = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            // Accents go with the apostrophes, so "sesión" reads as "sesion".
            .filter { it != '\'' && it != '’' && Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .map { if (it.isLetterOrDigit()) it else ' ' }
            .joinToString("")
            .split(' ').filter(String::isNotEmpty).joinToString(" ")

        private fun shortReason(error: Throwable): String = when {
            error.message?.contains("timeout", ignoreCase = true) == true -> "timed out"
            error.message.isNullOrBlank() -> "not reachable"
            else -> error.message!!
        }
    }
}
