package com.ralvolor.agent.data

/** Recurring schedule presets, each with its RRULE and interval in milliseconds. */
enum class AutomationCadence(val label: String, val rrule: String, val millis: Long) {
    /**
     * Keep millis equal to the RRULE interval; HOUR6 is 6 × 3,600,000 = 21,600,000 ms.
     */
    MIN15("Every 15 minutes", "FREQ=MINUTELY;INTERVAL=15", 15 * 60_000L),
    MIN30("Every 30 minutes", "FREQ=MINUTELY;INTERVAL=30", 30 * 60_000L),
    HOUR1("Every hour", "FREQ=HOURLY;INTERVAL=1", 60 * 60_000L),
    HOUR6("Every 6 hours", "FREQ=HOURLY;INTERVAL=6", 6 * 60 * 60_000L),
    DAILY("Daily", "FREQ=DAILY;INTERVAL=1", 24 * 60 * 60_000L);

    /**
     * Whole strings are compared, so reordered RRULE parts give null.
     */
    companion object {
        /** Finds the preset whose RRULE matches, ignoring case; null when none does. */
        fun fromRrule(rrule: String?): AutomationCadence? =
            entries.firstOrNull { it.rrule.equals(rrule, ignoreCase = true) }
    }
}

/**
 * The standing prompt asks for this exact reply once the goal is achieved.
 */
internal const val AUTOMATION_COMPLETION_MARKER = "GOAL_COMPLETE"

internal fun automationStandingPrompt(goal: String): String = """
    You are continuing an ongoing automation session. Goal: ${goal.trim()}

    Review the conversation so far and take the next concrete step toward the goal. If the goal is already fully achieved, reply with $AUTOMATION_COMPLETION_MARKER.
""".trimIndent()
