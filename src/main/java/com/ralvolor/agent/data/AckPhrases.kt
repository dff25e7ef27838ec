package com.ralvolor.agent.data

import kotlin.random.Random

/** Instant acknowledgement fillers. */
object AckPhrases {
    private val pool = listOf(
        "You got it, boss. On it.",
        "Got it. One sec.",
        "",
        "Let me look into it.",
        "",
        "Sure thing — diving in.",
        "Got you. Looking at it now.",
        "Heard. Working on it.",
        "K, let me cook.",
        "",
    )

    /** A random acknowledgement line, or a fallback if none is available. */
    fun random(): String = pool.randomOrNull() ?: "Working on it."
}
