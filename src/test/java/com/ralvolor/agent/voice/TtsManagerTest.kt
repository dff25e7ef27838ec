/*
 * Checks that TtsManager's settings are stored and that its preview uses the right engine. The
 * device engine is observed through Robolectric's text-to-speech shadow. The keyed engine is
 * observed through the speech stub's recorded requests and the bytes written to AudioTrack.
 */
package com.ralvolor.agent.voice

import android.speech.tts.TextToSpeech
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.data.DataTest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Stubs

class TtsManagerTest : DataTest() {
    @Test
    fun settingsPersist() {
        TtsManager.setEnabled(true)
        TtsManager.rate = 1.5f
        TtsManager.pitch = 0.75f
        TtsManager.voiceId = TtsManager.presetVoices[2].id
        TtsManager.apiKey = "speech-key"
        // Prefs is installed again before load, so the values must come back from storage.
        Prefs.install(app)
        TtsManager.load(app)
        assertTrue(TtsManager.isEnabled().value)
        assertEquals(listOf(1.5f, 0.75f), listOf(TtsManager.rate, TtsManager.pitch))
        assertEquals(listOf(TtsManager.presetVoices[2].id, "speech-key"), listOf(TtsManager.voiceId, TtsManager.apiKey))
    }

    @Test
    fun previewSpeaksThroughTheChosenEngine() {
        // Markdown stars are stripped before speaking, so the device engine gets plain text.
        TtsManager.preview("Hello **there**")
        val device = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        device.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Hello there", device.lastSpokenText)

        val played = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            TtsManager.apiKey = "speech-key"
            TtsManager.voiceId = TtsManager.presetVoices[1].id
            TtsManager.preview("Read this")
            // 9 * 60 * 24_000 * 2 / 1000 is 25 920, and the bytes written across all AudioTrack
            // writes must reach exactly that.
            waitFor { played.get() == 9 * 60 * 24_000 * 2 / 1000 }
            val asked = Stubs.speechState()["requests"]!!.jsonArray.single().jsonObject
            assertEquals(listOf("Read this", TtsManager.presetVoices[1].id, "speech-key"),
                listOf("text", "voice", "key").map { asked[it]!!.jsonPrimitive.content })
            // The device engine still holds only the first phrase, so with a key set the preview
            // did not go to it.
            assertEquals(listOf("Hello there"), device.spokenTextList)
        } finally {
            // The listener is registered statically on the shadow, so it is removed in finally to
            // keep it from counting audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
