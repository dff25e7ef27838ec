package com.ralvolor.agent.data

/**
 * What a user-visible session is started with; [label] is the name shown for it.
 */
enum class SessionMode(val label: String) {
    /**
     * Only the shown name comes from label; the constant names stay fixed.
     */
    AGENT("Agent"),
    BUILDER("Builder"),
}
