package com.ralvolor.agent.data

import kotlinx.serialization.Serializable

/** Recurring automation schedule attached to a session. */
@Serializable
data class Automation(
    val id: String,
    val sessionId: String? = null,
    val prompt: String = "",
    val rrule: String = "",          // e.g. "FREQ=DAILY;INTERVAL=1"
    val completionMarker: String? = null,
    val maxRuns: Int? = null,
    val runCount: Int? = null,
    val nextRunAt: String? = null,
    val active: Boolean = true,
)
