/*
 * Drives the assistant screen end to end through the Compose test rule inherited from AppTest,
 * against the Stubs hub, whose recorded requests the assertions read. Each test signs in, opens
 * the chat menu and taps the assistant action. openAssistant decides whether consent is granted
 * before that tap. That choice splits the flows into three: greeting then answer, the consent
 * prompt, and the per-computer digests view.
 */
package com.ralvolor.agent.ui.assistant

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Stubs

class AssistantTest : AppTest() {
    private fun openAssistant(consent: Boolean) {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.home_title))
        // Consent is granted after the home screen is up but before the assistant opens, so the
        // greeting flow runs with no consent prompt to answer.
        if (consent) ConsentStore.grant()
        compose.onNodeWithContentDescription(text(R.string.action_assistant)).performClick()
    }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription(text(R.string.assistant_send)).performClick()
    }

    @Test
    fun greetsThenAnswersWithItsSource() {
        openAssistant(consent = true)
        shows("Hello Sam. You have 3 sessions on 2 computers, 0 running.", substring = true)
        ask("Which session fixed the redirect loop?")
        shows("Which session fixed the redirect loop?")
        shows("1 of your 3 sessions match: #1 Fix the redirect loop on the staging sign-in page on Studio Mac (done). " +
            "(after 1 earlier messages)", substring = true)
        assertEquals(2, compose.onAllNodesWithText("hub").fetchSemanticsNodes().size)
        // The chat request body carries the greeting text, which is how the answer can report one
        // earlier message in its history.
        assertTrue(Stubs.received("assistant/chat").single()["body"].toString().contains("Hello Sam"))
    }

    @Test
    fun asksForConsentBeforeSharing() {
        openAssistant(consent = false)
        shows(text(R.string.consent_not_now)).performScrollTo().performClick()
        // Declining closes the assistant, seen when its title is gone, and consent must stay unset
        // afterwards.
        waitFor { compose.onAllNodesWithText(text(R.string.assistant_title)).fetchSemanticsNodes().isEmpty() }
        assertTrue(!ConsentStore.hasConsent.value)

        compose.onNodeWithContentDescription(text(R.string.action_assistant)).performClick()
        shows(text(R.string.consent_allow)).performScrollTo().performClick()
        waitFor { ConsentStore.hasConsent.value }
        ask("Anything about release notes?")
        shows("1 of your 3 sessions match", substring = true)
        // Exactly one federated request is recorded after consent, and it targets the assistant
        // chat path. The path is stored as JSON text, hence trimming the quotes.
        assertEquals(listOf("/api/federation/assistant/chat"), Stubs.received("federation").map { it["path"].toString().trim('"') })
    }

    @Test
    fun digestsOverviewShowsReachableAndUnreachableComputers() {
        openAssistant(consent = true)
        shows("Hello Sam", substring = true)
        compose.onNodeWithContentDescription(text(R.string.assistant_digests)).performClick()
        shows(text(R.string.digests_summary, 2, 3))
        shows("Studio Mac")
        shows("Travel Laptop: 1 sessions, 0 running, 1 done.", substring = true)
        // Scrolls the list that holds the studio-mac row until a node with text "build-box" is
        // composed, so the offline line below it can be found.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Studio Mac"))).performScrollToNode(hasText("build-box"))
        shows("Build Box is offline.")
    }
}
