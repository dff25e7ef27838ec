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
