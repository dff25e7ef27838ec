/*
 * Checks reading aloud from the settings sheet through to speech. The on-device engine is driven
 * through Robolectric's text-to-speech shadow. Requests made with an API key are read back from
 * the stub speech state as JSON objects. The first test sets values through the UI and then
 * reloads TtsManager to show they were stored. The second enables reading directly and checks that
 * a streamed reply is spoken in several pieces that join back into the full reply.
 */
package com.ralvolor.agent.ui.voice

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.voice.TtsManager
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Stubs

class ReadAloudTest : AppTest() {
    /**
     * Every request the speech stub recorded, in order, as objects with text, key and voice
     * fields.
     */
    private fun spoken() = Stubs.speechState()["requests"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun settingsPersistAndTheTestPhraseIsSpokenByTheChosenEngine() {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.tab_settings))
        shows(text(R.string.tab_settings)).performClick()
        shows(text(R.string.settings_tts)).performScrollTo().performClick()
        shows(text(R.string.tts_engine_device))

        compose.onNode(isToggleable() and hasAnySibling(hasText(text(R.string.tts_explainer)))).performClick()
        // Takes the first slider with range 0.5 to 2 at value 1 and moves it to 1.5, the value
        // checked later as TtsManager.rate.
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0.5f..2f)))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        shows(text(R.string.voice_test)).performScrollTo().performClick()
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not report initialisation by itself, so the test signals success
        // before anything can be spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { engine.spokenTextList.contains(text(R.string.voice_test_phrase)) }

        // Once a key is typed, the online engine's name and voice list are expected to show.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.tts_api_key_placeholder))).performTextInput("sk-test")
        shows(text(R.string.tts_engine_cartesia))
        shows("Newsman").performScrollTo().performClick()
        shows(text(R.string.voice_test)).performScrollTo().performClick()
        waitFor { spoken().isNotEmpty() }
        val request = spoken().single()
        assertEquals(text(R.string.voice_test_phrase), request["text"]!!.jsonPrimitive.content)
        assertEquals("sk-test", request["key"]!!.jsonPrimitive.content)
        // The voice id is looked up by preset name, so the test does not depend on the id's value.
        val newsman = TtsManager.presetVoices.first { it.name == "Newsman" }.id
        assertEquals(newsman, request["voice"]!!.jsonPrimitive.content)

        // Loading again shows that the enabled flag, rate, key and voice were stored, not only
        // kept in memory.
        TtsManager.load(compose.activity)
        assertTrue(TtsManager.isEnabled().value)
        assertEquals(1.5f, TtsManager.rate, 0.01f)
        assertEquals("sk-test" to newsman, TtsManager.apiKey to TtsManager.voiceId)
    }

    @Test
    fun aStreamedReplyIsReadAloudWhenEnabled() {
        signIn()
        // Consent, key and switch are set directly, so the test reaches the chat without going
        // through settings.
        ConsentStore.grant()
        TtsManager.apiKey = "sk-test"
        TtsManager.setEnabled(true)
        openMenu(R.string.menu_chat, text(R.string.tab_sessions))
        shows("Summarise today's failing tests").performClick()
        val message = "Read this back"
        compose.onNode(hasSetTextAction() and hasText(text(R.string.chat_placeholder))).performTextInput(message)
        compose.onAllNodesWithContentDescription(text(R.string.chat_send))[0].performClick()
        // Spoken pieces are joined with spaces and compared with the stub's reply to the message;
        // 15 000 ms leaves time for the whole stream.
        waitFor(15_000) { spoken().joinToString(" ") { it["text"]!!.jsonPrimitive.content } == Stubs.replyTo(message) }
        // More than one request shows the reply was spoken in parts as it streamed.
        assertTrue(spoken().size > 1)
    }
}
