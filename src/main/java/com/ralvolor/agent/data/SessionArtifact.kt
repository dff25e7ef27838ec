package com.ralvolor.agent.data

/**
 * One buildable artifact surfaced by an assistant reply.
 *
 * Parsed from `<!-- APP_READY … -->` / `<!-- SITE_READY … -->` markers;
 * [Companion.strip] removes those markers from the text.
 */
data class SessionArtifact(
    val kind: Kind,
    val slug: String?,
    val name: String?,
    /** Site public URL — only present for [Kind.SITE]. */
    val url: String?
) {
    enum class Kind { APP, SITE }

    companion object {
        // Whitespace tolerant marker patterns.
        private val appReady = Regex("""<!--\s*APP_READY\s+slug="([^"]*)"\s+name="([^"]*)"\s*-->""")
        private val siteReady = Regex("""<!--\s*SITE_READY\s+url="([^"]*)"\s+name="([^"]*)"\s*-->""")

        fun parse(text: String): SessionArtifact? {
            // Only the first marker counts, and an APP marker wins over a SITE marker.
            appReady.find(text)?.let { m ->
                return SessionArtifact(Kind.APP, m.groupValues[1], m.groupValues[2], null)
            }
            siteReady.find(text)?.let { m ->
                return SessionArtifact(Kind.SITE, null, m.groupValues[2], m.groupValues[1])
            }
            return null
        }

        /**
         * Removes every marker of both kinds, then trims the leftover whitespace.
         */
        fun strip(text: String): String =
            siteReady.replace(appReady.replace(text, ""), "").trim()
    }
}
