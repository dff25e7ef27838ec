package com.ralvolor.agent.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Assistant greeting. A reply that isn't JSON is kept as [raw] and shown as the greeting. */
@Serializable
data class AssistantGreeting(
    @Transient val raw: String? = null,
    val greeting: String = raw.orEmpty(),
    val source: String? = null,
)
