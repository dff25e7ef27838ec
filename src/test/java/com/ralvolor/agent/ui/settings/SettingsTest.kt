/*
 * Drives the settings screen end to end through Compose test rules on top of AppTest. Each test
 * signs in, reaches the settings tab through the chat menu and acts on rows by their visible text.
 * It then checks both the screen and what the stub hub recorded or now holds. The helpers match
 * nodes by text combined with a click action, a dialog ancestor or a popup ancestor, so a label
 * that appears twice only matches the node meant. Some tests need a set order of steps: consent is
 * allowed before the model and prompt are set, and a computer is picked before its sessions are
 * checked.
 */
package com.ralvolor.agent.ui.settings

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.data.AuthManager
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.GoogleSignIn
import stubs.Stubs

class SettingsTest : AppTest() {
    /**
     * Requiring a click action keeps a heading with the same text from matching; onNode fails if
     * more than one node is left.
     */
    private fun openTab(tab: Int) = compose.onNode(hasText(text(tab)) and hasClickAction()).performClick()

    private fun openSettings() {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.tab_settings))
        openTab(R.string.tab_settings)
        // Waiting for the title confirms the tab has switched before callers act on its rows.
        shows(text(R.string.settings_title))
    }

    private fun tap(label: String) {
        shows(label)
        // performScrollTo brings the row into the visible part of its scrolling list before the
        // click, since many rows sit below the first screen.
        compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Limiting the match to nodes under a dialog picks the confirm button over the row behind it.
     * For example, the sign-out row and the dialog's sign-out button share one string.
     */
    private fun inDialog(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isDialog()) and hasClickAction()).performClick()

    /**
     * Only counts matching nodes, so it gives true instead of failing when nothing matches.
     */
    private fun absent(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty()

    /** Picks [label] in the sessions tab's computer picker. */
    private fun pickComputer(label: String) {
        openTab(R.string.tab_sessions)
        // The all-servers filter opens a popup of computers, and the chosen label is matched only
        // inside that popup.
        compose.onNode(hasText(text(R.string.home_all_servers)) and hasClickAction()).performClick()
        compose.onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Starts a new session with [message] from [computer]'s menu in the machines tab. */
    private fun newSession(computer: String, message: String) {
        openTab(R.string.tab_machines)
        shows(computer)
        // Takes a clickable node inside a container that holds the computer's name but not the
        // this-device title, which keeps the phone's own entry from matching.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText(computer)) and !hasAnyDescendant(hasText(text(R.string.this_device_title)))))
            .performClick()
        compose.onNode(hasText(text(R.string.machine_new_session)) and hasAnyAncestor(isPopup())).performClick()
        shows(text(R.string.chat_placeholder))
        compose.onNode(hasSetTextAction()).performTextReplacement(message)
        compose.onNode(hasContentDescription(text(R.string.chat_send))).performClick()
    }

    /**
     * Every request recorded at the hub's create endpoint, as JSON objects whose body field the
     * tests read.
     */
    private fun creates() = Stubs.received("/api/sessions/create")

    @Test
    fun accountPlanAndVersion() {
        // The usage line checked below is formatted from 7 and 50, the two numbers given here.
        Stubs.setEntitlement(50, "google-sam", 7)
        openSettings()
        shows("sam@example.com")
        shows("Google")
        shows("Free")
        shows(text(R.string.paywall_usage, 7, 50))
        shows("1.0.0")
        // The friends heading is looked for in upper case, and neither it nor the invite action
        // may be shown for this account.
        assertTrue(absent(text(R.string.settings_friends).uppercase()) && absent(text(R.string.friends_create_invite)))

        tap("Sam Tester")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Sam Rivera")
        inDialog(text(R.string.action_save))
        shows("Sam Rivera")
        // The new name is also checked on the hub, with a wait, since the save may reach it after
        // the screen has already updated.
        waitFor { Stubs.hubState()["users"]!!.jsonObject["google-sam"]!!.jsonObject["displayName"]!!.jsonPrimitive.content == "Sam Rivera" }
    }

    @Test
    fun modelAndPromptGoWithTheNextSessionUntilConsentIsWithdrawn() {
        openSettings()
        shows(text(R.string.settings_not_allowed))
        tap(text(R.string.settings_review))
        tap(text(R.string.consent_allow))
        shows(text(R.string.settings_allowed), substring = true)
        tap(text(R.string.settings_ai_model))
        compose.onNode(hasText("claude-sonnet-5") and hasAnyAncestor(isPopup())).performClick()
        // onNode needs exactly one match, so the prompt field must be the only text field on
        // screen at this point.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Answer in French")

        newSession("Studio Mac", "Tidy the readme")
        waitFor { creates().isNotEmpty() }
        // single() also asserts that exactly one create request was sent.
        val body = creates().single()["body"]!!.jsonPrimitive.content
        // The body is matched as raw JSON text, so this depends on serialization with no spaces
        // after the colons.
        assertTrue(body, "\"agentModel\":\"claude-sonnet-5\"" in body && "\"customPrompt\":\"Answer in French\"" in body)
        compose.onNode(hasContentDescription(text(R.string.action_close))).performClick()

        openTab(R.string.tab_settings)
        tap(text(R.string.settings_withdraw))
        inDialog(text(R.string.settings_withdraw_confirm))
        shows(text(R.string.settings_not_allowed))
        // After consent is withdrawn, a new message brings up the consent prompt instead. The
        // create count staying at 1 shows no second session went out.
        newSession("Studio Mac", "Tidy the readme again")
        shows(text(R.string.consent_allow))
        assertEquals(1, creates().size)
    }

    @Test
    fun liveActivitySwitchShowsRunningSessions() {
        // Granted up front so the notification checks below do not depend on a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 600 000 ms is ten minutes, far longer than the test runs.
        Stubs.setTurnMillis(600_000)
        Stubs.addSession("studio-mac", "Migrate the database", running = true)
        signIn()
        openMenu(R.string.menu_chat, text(R.string.tab_settings))
        pickComputer("Studio Mac")
        shows("Migrate the database")
        openTab(R.string.tab_settings)
        val notifications = shadowOf(compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The live-activity switch is the only toggleable node here. Turning it on must post a
        // notification, and turning it off must clear all of them.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor { notifications.allNotifications.isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        waitFor { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun customServerListsItsSessionsAndHides() {
        Stubs.addSession("travel-laptop", "Tune the build cache")
        openSettings()
        tap(text(R.string.servers_add))
        // Index i + 1 skips the first text field on screen (index 0). The form's fields follow it
        // in the order name, url through the hub's proxy, key.
        listOf("Lab", "${Stubs.hubUrl}/api/proxy/travel-laptop", "lab-key").forEachIndexed { i, value ->
            compose.onAllNodes(hasSetTextAction())[i + 1].performScrollTo().performTextReplacement(value)
        }
        tap(text(R.string.action_save))
        shows("Lab")

        pickComputer("Lab")
        shows("Tune the build cache")
        // The hub recorded a sessions call under the proxy path, so the app reached the computer
        // through the custom url.
        assertTrue(Stubs.received("/api/proxy/travel-laptop/api/sessions").isNotEmpty())
        openTab(R.string.tab_settings)
        // The second toggle, index 1, hides the custom server. Afterwards its name must be missing
        // from the computer popup.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        openTab(R.string.tab_sessions)
        compose.onNode(hasText(text(R.string.home_all_servers)) and hasClickAction()).performClick()
        // Waiting for the built-in entry first makes sure the popup is open. Without it, the
        // absence check below would pass even with no popup shown.
        waitFor { compose.onAllNodes(hasText("Studio Mac") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("Lab") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun rowsOpenTheirSheetsAndThePrivacyPolicy() {
        openSettings()
        tap(text(R.string.settings_tts))
        shows(text(R.string.tts_explainer))
        // Each sheet is closed with Back before the next row is tapped.
        Espresso.pressBack()
        tap(text(R.string.settings_archive))
        shows(text(R.string.archive_empty_title))
        Espresso.pressBack()
        tap(text(R.string.settings_downloads))
        shows("coder-7b-q4.gguf")
        Espresso.pressBack()
        tap(text(R.string.settings_privacy_policy))
        // The policy opens in another app. The test reads the data url of the next started
        // activity, not anything on screen.
        waitFor { shadowOf(compose.activity).nextStartedActivity?.data?.toString() == AppEnvironment.PRIVACY_POLICY_URL }
    }

    @Test
    fun signOutThenDeleteTheAccount() {
        GoogleSignIn.install(compose.activity)
        openSettings()
        tap(text(R.string.settings_sign_out))
        inDialog(text(R.string.settings_sign_out))
        shows(text(R.string.login_tagline))
        assertTrue(!AuthManager.isLoggedIn.value)

        // Signing in again resumes in the chat screen, as AppRoot keeps the destination.
        shows(text(R.string.login_google_browser)).performClick()
        // The url of the intent the app starts is passed to Stubs.browse. The wait ends as soon as
        // any started activity carries data.
        waitFor { shadowOf(compose.activity).nextStartedActivity?.data?.toString()?.also(Stubs::browse) != null }
        shows(text(R.string.tab_settings))
        openTab(R.string.tab_settings)
        tap(text(R.string.settings_delete_account))
        inDialog(text(R.string.settings_delete_account))
        shows(text(R.string.login_tagline))
        // Deleting the account removes the user's record from the hub, not only the local sign-in.
        assertTrue("google-sam" !in Stubs.hubState()["users"]!!.jsonObject)
    }
}
