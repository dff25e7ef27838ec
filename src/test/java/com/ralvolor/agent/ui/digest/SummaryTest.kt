/*
 * Checks the summary tab's counts, its mark-seen reset, the ask flow gated by consent, and opening
 * a session from the summary. Sessions are seeded on the hub before sign-in, with a long turn time
 * so the last one keeps running. Marking as seen leaves only the running count. Switching tabs
 * away and back then shows the since-now label.
 */
package com.ralvolor.agent.ui.digest

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Stubs

class SummaryTest : AppTest() {
    @Test
    fun countsSinceLastCheckedMarkSeenAndAsk() {
        Stubs.addSession("studio-mac", "Deploy the preview build", reply = "Error: the deploy key was rejected.")
        Stubs.addSession("travel-laptop", "Pick a colour for the header", reply = "Should it be blue or green?")
        // Set after the two finished sessions are added and before the running one, which stays
        // active for the rest of the test.
        Stubs.setTurnMillis(600_000)
        val running = Stubs.addSession("studio-mac", "Migrate the database", running = true)["id"]!!.jsonPrimitive.content
        signIn()
        openMenu(R.string.menu_chat, text(R.string.home_title))
        compose.onNode(hasText(text(R.string.tab_summary)) and hasClickAction()).performClick()
        shows("3 finished, 1 failed, 1 waiting for you, 1 running")
        shows(text(R.string.summary_all_time))

        compose.onNodeWithContentDescription(text(R.string.summary_mark_seen)).performClick()
        // After marking as seen, only the still-running session is counted.
        shows("1 running")
        compose.onNode(hasText(text(R.string.tab_sessions)) and hasClickAction()).performClick()
        compose.onNode(hasText(text(R.string.tab_summary)) and hasClickAction()).performClick()
        shows(text(R.string.summary_since, "now"))
        shows("1 running")

        compose.onNode(hasSetTextAction()).performTextInput("What is still running?")
        compose.onNodeWithContentDescription(text(R.string.summary_ask)).performClick()
        shows(text(R.string.consent_allow)).performScrollTo().performClick()
        shows("About \"iMake session summary. 1 running", substring = true)
        // The ask request must include the running session's title and the typed question behind
        // the User question prefix.
        val body = Stubs.received("assistant/chat").single()["body"].toString()
        assertTrue(body.contains("Migrate the database") && body.contains("User question: What is still running?"))

        shows("#4 Migrate the database").performScrollTo().performClick()
        // The tapped row is numbered #4. Opening it shows up as a GET for that session through the
        // hub proxy, with the method compared as quoted JSON text.
        waitFor { Stubs.received("/api/proxy/studio-mac/api/sessions/$running").any { it["method"].toString() == "\"GET\"" } }
    }
}
