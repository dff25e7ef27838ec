package com.ralvolor.agent.data

import com.ralvolor.agent.core.Dates
import com.ralvolor.agent.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AI data-sharing consent, held in Prefs. Consent counts only when it was granted
 * for the current consent version.
 */
object ConsentStore {
    private const val GRANTED_KEY = "ai_data_sharing_consent_granted"
    private const val VERSION_KEY = "ai_data_sharing_consent_version"
    private const val GRANTED_AT_KEY = "ai_data_sharing_consent_granted_at"
    /**
     * Raising this makes load() treat older grants as no consent until grant() runs again.
     */
    const val CURRENT_CONSENT_VERSION = 1

    /**
     * Starts false, so consent reads as absent until load() or grant() runs.
     */
    private val _hasConsent = MutableStateFlow(false)
    val hasConsent: StateFlow<Boolean> = _hasConsent.asStateFlow()

    fun load() {
        // Consent needs both the granted flag and a version equal to the current one.
        _hasConsent.value = Prefs.bool(GRANTED_KEY) && Prefs.int(VERSION_KEY) == CURRENT_CONSENT_VERSION
    }

    fun getGrantedAt(): String? = Prefs.stringOrNull(GRANTED_AT_KEY)

    fun grant() {
        Prefs.put(GRANTED_KEY, true)
        Prefs.put(VERSION_KEY, CURRENT_CONSENT_VERSION)
        Prefs.put(GRANTED_AT_KEY, Dates.isoNow())
        _hasConsent.value = true
    }

    fun withdraw() {
        Prefs.put(GRANTED_KEY, false)
        // VERSION_KEY is left in place; only the grant flag and timestamp are cleared.
        Prefs.remove(GRANTED_AT_KEY)
        _hasConsent.value = false
    }
}
