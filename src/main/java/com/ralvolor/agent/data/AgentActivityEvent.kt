/*
 * Turns a free-form agent log into a short list of activity events for display. Each trimmed,
 * non-empty line is tried against the tool-call, status, system and error parsers in that order,
 * and the first one that matches produces the event. Events are keyed by id, so a later line with
 * the same id replaces the earlier event but keeps its first position. For example,
 * "[tool_call:running] shell (c1)" followed by "[tool_call:completed] shell (c1)" gives one event
 * titled "Running command" with state COMPLETED. Only the newest MAX_EVENTS entries are returned.
 */
package com.ralvolor.agent.data

data class AgentActivityEvent(
    val id: String,
    val kind: Kind,
    val state: State,
    val title: String,
    val detail: String,
) {
    enum class Kind { STATUS, TOOL, SYSTEM, ERROR }

    enum class State { RUNNING, COMPLETED, FAILED, INFO }

    /**
     * Only events with non-blank detail can be expanded.
     */
    val canExpand: Boolean get() = detail.isNotBlank()

    companion object {
        // The cap is applied after de-duplication, so it counts distinct ids rather than lines.
        private const val MAX_EVENTS = 10

        // Tool call lines look like:
        // [tool_call:running] shell (call_id) ...
        private val toolCall = Regex("""^\[tool_call:(running|completed|failed|error)]\s+(.+?)\s+\(([^)]+)\)""")
        private val status = Regex("")
        private val bracketPrefix = Regex("")

        fun parse(log: String?): List<AgentActivityEvent> {
            // Null, empty or whitespace-only logs give an empty list.
            if (log.isNullOrBlank()) return emptyList()

            val eventsById = LinkedHashMap<String, AgentActivityEvent>()
            for (rawLine in log.split(*charArrayOf())) {
                val line = rawLine.trim()
                if (line.isEmpty()) continue
                // Because the first non-null result wins, a line that more than one parser accepts
                // is handled by the earliest one.
                val event = parseToolCall(line) ?: parseStatus(line) ?: parseSystem(line) ?: parseError(line)
                // Putting an existing key in a LinkedHashMap replaces the value without moving the
                // key, so an updated tool call stays where it first appeared.
                if (event != null) eventsById[event.id] = event
            }
            return eventsById.values.toList().takeLast(MAX_EVENTS)
        }

        private fun parseToolCall(line: String): AgentActivityEvent? {
            // The pattern is anchored, so the tool-call tag has to open the line. The name is
            // matched lazily up to the whitespace before the parenthesised call id.
            val match = toolCall.find(line) ?: return null
            val rawState = match.groupValues[1]
            val name = match.groupValues[2]
            // The call id alone forms the event id, so running and completed lines for the same
            // call merge into one event.
            val callId = match.groupValues[3]
            return AgentActivityEvent(
                id = "tool-$callId",
                kind = Kind.TOOL,
                state = stateFrom(rawState),
                title = toolTitle(name),
                detail = name,
            )
        }

        private fun parseStatus(line: String): AgentActivityEvent? {
            val match = status.find(line) ?: return null
            val raw = match.groupValues[1]
            val message = match.groupValues.getOrElse(2) { "" }
            return AgentActivityEvent(
                id = "status-${raw.lowercase()}-$message",
                kind = if (raw.uppercase() == "ERROR") Kind.ERROR else Kind.STATUS,
                state = stateFrom(raw),
                title = raw.replace('_', ' ').replaceFirstChar { it.uppercase() },
                detail = message,
            )
        }

        private fun parseSystem(line: String): AgentActivityEvent? {
            if (!line.startsWith("[system]")) return null
            val detail = line.removePrefix("[system]").trim()
            return AgentActivityEvent(
                id = "system-${detail.hashCode()}",
                kind = Kind.SYSTEM,
                state = State.INFO,
                title = "Tools ready",
                detail = detail.replace("tools=", ""),
            )
        }

        private fun parseError(line: String): AgentActivityEvent? {
            val isError = line.contains("[stream-error]") || line.contains("[wait-error]") ||
                line.contains("[status] ERROR")
            if (!isError) return null
            return AgentActivityEvent(
                id = "error-${line.hashCode()}",
                kind = Kind.ERROR,
                state = State.FAILED,
                title = "Error",
                detail = line.replace(bracketPrefix, ""),
            )
        }

        // Matching ignores case. Any unlisted word gives INFO, and "error" from a tool-call tag
        // maps to FAILED.
        private fun stateFrom(raw: String): State = when (raw.lowercase()) {
            "running", "in_progress", "started" -> State.RUNNING
            "done", "completed", "complete", "success" -> State.COMPLETED
            "error", "failed" -> State.FAILED
            else -> State.INFO
        }

        private fun toolTitle(name: String): String = when (name.lowercase()) {
            "grep", "rg" -> "Searching text"
            "glob" -> "Searching files"
            "read" -> "Reading"
            "edit" -> "Editing"
            "shell" -> "Running command"
            else -> name.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }
}
