package com.ralvolor.agent.data

/** App tier; unknown or missing values fall back to [FREE]. */
enum class AppTier(val raw: String) {
    FREE("free"),
    PRO("");
    companion object {
        fun from(value: String?): AppTier =
            entries.firstOrNull { it.raw.equals(value, ignoreCase = true) } ?: FREE
    }
}
