package com.ralvolor.agent.voice

import com.ralvolor.agent.data.AgentSession
import com.ralvolor.agent.data.ServerEntry

/**
 * A machine the voice agent can mention during a call — a name, a one-line status, and a stable
 * id so the agent can target it.
 */
data class VoiceCallMachine(
    val entry: ServerEntry,
    /** The machine's sessions. */
    val sessions: List<AgentSession> = emptyList(),
    val isActive: Boolean = false,
    /** Why the machine can't be reached, or null when it is reachable. */
    val unreachableReason: String? = null,
) {
    val id: String get() = entry.id
    val name: String get() = entry.label

    /** True when there is no unreachable reason. */
    val isReachable: Boolean get() = unreachableReason == null

    /**
     * Recounted on every read; spokenSummary reads it twice.
     */
    val runningCount: Int get() = sessions.count { it.isRunningNow }

    /** One descriptive line the voice agent can speak about this machine. */
    val spokenSummary: String
        get() {
            // An unreachable machine speaks only its reason, never counts or activity.
            unreachableReason?.let { reason ->
                return "$name — ${entry.subtitle}, not answering ($reason)"
            }
            // The count always appears, pluralised: "0 sessions", "1 session", "3 sessions".
            val parts = mutableListOf(
                "${sessions.size} session${if (sessions.size == 1) "" else "s"}",
            )
            if (runningCount > 0) parts += "$runningCount running"
            // Example result: "name — subtitle, 3 sessions, 2 running, active".
            if (isActive) parts += "active"
            return "$name — ${entry.subtitle}, ${parts.joinToString(", ")}"
        }
}
