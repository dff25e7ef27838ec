/*
 * Checks Dictation with Robolectric's speech recognizer shadow. A recognition result passes only
 * its first candidate to the callback and ends listening. An error ends listening with nothing
 * passed, and release destroys the recognizer.
 */
package com.ralvolor.agent.voice

import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.ralvolor.agent.data.DataTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class DictationTest : DataTest() {
    @Test
    fun heardTextReachesTheComposer() {
        val heard = mutableListOf<String>()
        val dictation = Dictation(app) { heard += it }
        dictation.start()
        // Idling the main looper lets the recognizer be created before its shadow is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(dictation.isListening.value)
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        recognizer.triggerOnResults(Bundle().apply {
            // Two candidates are given, and only the first may reach the callback.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("open the release notes", "open the release note"))
        })
        assertEquals(listOf("open the release notes"), heard)
        assertFalse(dictation.isListening.value)

        dictation.start()
        // Checked through the same shadow, which works only while Dictation keeps its recognizer
        // between starts.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(dictation.isListening.value)
        dictation.release()
        assertTrue(recognizer.isDestroyed)
        assertEquals(1, heard.size)
    }
}
