package com.ralvolor.agent.data

/**
 * A curated model the inference site can use. The raw API id goes over the
 * wire; `label` is the provider name shown to the user.
 */
enum class SiteModel(val raw: String, val label: String) {
    CLAUDE("claude-sonnet-5-5", "Claude"),
    GPT("gpt-5.6-sol", "GPT"),
    ;

    companion object {
        val DEFAULT = CLAUDE

        /**
         * Null or unrecognised ids fall back to DEFAULT rather than failing.
         */
        fun from(raw: String?): SiteModel = entries.firstOrNull { it.raw == raw } ?: DEFAULT
    }
}
