/*
 * Drives the whole app through its Compose screens, with the Stubs hub behind it. The tests cover
 * browser and native Google sign-in, together with their cancels and errors. They also open each
 * menu card and leave it by a different route, and deliver deep links and shares to the running
 * activity. The paywall is tested in both cases: when the weekly turns are already used up, so no
 * message is sent, and when the hub refuses a turn that the app allowed.
 */
package com.ralvolor.agent.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.EntitlementManager
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.GoogleSignIn
import stubs.Stubs

class ShellTest : AppTest() {
    /**
     * Counts only recorded requests whose path ends in /message.
     */
    private fun messagesSent() = Stubs.received("/message").count { it["path"]!!.jsonPrimitive.content.endsWith("/message") }

    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Taps a browser sign-in [button] and returns the loginUrl the app opened. */
    private fun startBrowserSignIn(button: Int = R.string.login_google_browser): String {
        shows(text(button)).performClick()
        var url: String? = null
        // Polls the shadow activity for the next started intent and keeps its URI, which is the
        // login address handed to the browser.
        waitFor { url = shadowOf(compose.activity).nextStartedActivity?.data?.toString(); url != null }
        // While the browser is out, the sign-in screen shows its signing-in state.
        shows(text(R.string.login_signing_in))
        return url!!
    }

    @Test
    fun startShowsSignInAndSignInStartsTheServices() {
        shows(text(R.string.login_tagline))
        // Before sign-in, no entitlement request has been made.
        assertTrue(Stubs.received("/api/entitlement").isEmpty())
        signIn()
        val user = AuthManager.userId.value
        // After sign-in, the hub must have seen the nodes, entitlement and one-liner requests for
        // this user, plus a realtime connection for the same user.
        waitFor {
            val state = Stubs.hubState()
            listOf("/api/cluster/nodes", "/api/entitlement?userId=$user", "/api/users/one-liner").all { path ->
                state["requests"]!!.jsonArray.any { it.jsonObject["path"]!!.jsonPrimitive.content.startsWith(path) }
            } && state["realtime"]!!.jsonArray.any { it.jsonObject["userId"]?.jsonPrimitive?.content == user }
        }
    }

    @Test
    fun privacyLinkCancelAndErrorWhileSigningIn() {
        shows(text(R.string.login_privacy)).performClick()
        // The privacy link opens AppEnvironment's policy URL in another activity.
        assertEquals(AppEnvironment.PRIVACY_POLICY_URL, shadowOf(compose.activity).nextStartedActivity?.data?.toString())
        startBrowserSignIn()
        // Cancelling stops the wait for the browser and returns to the sign-in buttons, still
        // signed out.
        compose.onNodeWithText(text(R.string.action_cancel)).performClick()
        shows(text(R.string.login_google_browser))
        assertTrue(!AuthManager.isSigningIn.value && !AuthManager.isLoggedIn.value)

        // The deny parameter added to the login URL makes the browser step refuse, so the app
        // shows its cancel message.
        Stubs.browse(startBrowserSignIn(R.string.login_apple) + "?deny=1")
        shows("Sign-in was cancelled in the browser.")
        shows(text(R.string.login_google_browser))
        compose.onNodeWithContentDescription(text(R.string.action_close)).performClick()
        gone("Sign-in was cancelled in the browser.")
        assertTrue(!AuthManager.isLoggedIn.value)
        // The last login start request named Apple as the provider.
        assertTrue(Stubs.received("/desktop-login/start").last()["body"].toString().contains("apple"))
    }

    @Test
    fun nativeGoogleSignIn() {
        // With no account on the device, native sign-in stops with a message.
        GoogleSignIn.install(compose.activity, withAccount = false)
        shows(text(R.string.login_google)).performClick()
        shows("no Google account", substring = true)

        // Installing again with an account signs in, lands on the menu and registers the email
        // with the hub.
        GoogleSignIn.install(compose.activity)
        shows(text(R.string.login_google)).performClick()
        gone("no Google account")
        shows(text(R.string.menu_chat))
        assertEquals(GoogleSignIn.EMAIL, AuthManager.email.value)
        waitFor { Stubs.received("/api/users/register").any { GoogleSignIn.EMAIL in it["body"].toString() } }
    }

    @Test
    fun menuCardsOpenTheirScreensAndBackReturns() {
        signIn()
        val menu = text(R.string.menu_tagline)
        // Each card is opened and then left by a different route: the Menu tab, system back, the
        // back icon and a back button.
        openMenu(R.string.menu_chat, text(R.string.tab_machines))
        compose.onNodeWithText(text(R.string.tab_menu)).performClick()
        shows(menu)
        openMenu(R.string.menu_chat, text(R.string.tab_machines))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        shows(menu)
        openMenu(R.string.menu_game_factory, text(R.string.game_factory_create_new))
        compose.onNodeWithContentDescription(text(R.string.action_back)).performClick()
        shows(menu)
        openMenu(R.string.menu_face_scan, text(R.string.face_scan_coming_soon))
        compose.onNodeWithText(text(R.string.action_back)).performClick()
        shows(menu)
        gone(text(R.string.face_scan_coming_soon))
    }

    private fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)

    @Test
    fun deepLinksOpenChat() {
        val prompt = "Rename every photo in the holiday folder by the date it was taken, then sort them by month"
        val id = Stubs.addSession("studio-mac", prompt)["id"]!!.jsonPrimitive.content
        // The deep link arrives before sign-in, and once signed in the app still opens that
        // session's chat.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("imake://session/$id")))
        Stubs.browse(startBrowserSignIn())
        shows(prompt)
        shows(text(R.string.chat_placeholder))
        shows(text(R.string.tab_machines))
        compose.onNodeWithContentDescription(text(R.string.action_close)).performClick()
        gone(prompt)

        // A share after closing the chat opens a chat prefilled with the shared text.
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Make this a checklist"))
        shows("Make this a checklist")
    }

    /** Opens a new stand-in session from the chat list and tries to send [message]. */
    private fun sendInSession(message: String) {
        // The session is added on studio-mac before the chat list opens, so it is listed there.
        Stubs.addSession("studio-mac", "Tidy the downloads folder")
        openMenu(R.string.menu_chat, "Tidy the downloads folder")
        compose.onNodeWithText("Tidy the downloads folder").performClick()
        shows(text(R.string.chat_placeholder))
        compose.onNode(hasSetTextAction()).performTextInput(message)
        compose.onNodeWithContentDescription(text(R.string.chat_send)).performClick()
    }

    @Test
    fun paywallShowsWhenTheWeeklyTurnsAreUsedUp() {
        // The week's turns are used up before sign-in, for the user "google-sam".
        Stubs.setEntitlement(weekLimit = 3, userId = "google-sam", weekUsed = 3)
        signIn()
        // Waits for the entitlement to load, so the send is checked against it.
        waitFor { EntitlementManager.weekLimit == 3 }
        sendInSession("One more please")
        shows(text(R.string.paywall_title))
        // The usage line reads 3 of 3.
        shows(text(R.string.paywall_usage, 3, 3))
        compose.onNodeWithText(text(R.string.action_not_now)).performScrollTo().performClick()
        gone(text(R.string.paywall_title))
        // Dismissing closes the paywall, and no message was sent.
        assertTrue(!EntitlementManager.showPaywall.value && messagesSent() == 0)
    }

    @Test
    fun paywallShowsWhenTheHubRefusesATurn() {
        signIn()
        // Waits for the first entitlement load showing 50 turns left, so the app allows the next
        // turn.
        waitFor { Stubs.received("/api/entitlement").isNotEmpty() && EntitlementManager.weekRemaining == 50 }
        // The hub now counts the turns as used up, which the app has not yet synced.
        Stubs.setEntitlement(weekLimit = 2, userId = AuthManager.userId.value, weekUsed = 2)
        sendInSession("One more please")
        // This send first asks for consent, and allowing it lets the message go out.
        shows(text(R.string.consent_title))
        compose.onNodeWithText(text(R.string.consent_allow)).performScrollTo().performClick()
        shows(text(R.string.paywall_title))
        compose.onNodeWithText(text(R.string.action_not_now)).performScrollTo().performClick()
        gone(text(R.string.paywall_title))
        // One message reached the hub and was refused, which opened the paywall.
        assertEquals(1, messagesSent())
    }
}
