/*
 * Checks the app's notifications through Robolectric's shadow NotificationManager, filtered by
 * channel id. The first test follows a running session on the Stubs hub. No live activity is
 * posted until the setting is switched on; after that one shows the prompt, a sessions
 * notification carries the reply when the turn finishes, and the live one is removed. The second
 * test sends a restart countdown over the realtime channel and expects a single deployment
 * notification whose title counts down.
 */
package com.ralvolor.agent.data

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

class NotificationsTest : AppTest() {
    /**
     * POST_NOTIFICATIONS is granted before each test so that posting is not refused.
     */
    @Before
    fun allowNotifications() = shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun posted(channel: String): List<Notification> =
        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }

    /**
     * Compares title and text as one string; for example, title "Tidy" and text "done" give
     * "Tidy|done".
     */
    private fun Notification.says(title: String, text: String) =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)}|${extras.getCharSequence(Notification.EXTRA_TEXT)}" == "$title|$text"

    /** Waits until the hub's realtime channel knows this signed-in phone. */
    private fun waitForRealtime() = waitFor {
        // The hub's state lists its realtime connections with the user id each one signed in with.
        Stubs.hubState()["realtime"]!!.jsonArray.any { it.jsonObject["userId"]?.jsonPrimitive?.content == AuthManager.clusterUserId }
    }

    @Test
    fun liveActivityWhenEnabledWhileASessionRunsThenSessionFinished() {
        signIn()
        waitFor { SessionStore.entries.value.any { it.nodeId == "studio-mac" } }
        SessionStore.switchEntry(SessionStore.entries.value.first { it.nodeId == "studio-mac" })
        waitForRealtime()
        val prompt = "Tidy the build logs"
        // A long turn keeps the session running while the setting is found and switched on.
        Stubs.setTurnMillis(8_000)
        Stubs.addSession("studio-mac", prompt, running = true)
        waitFor { SessionStore.sessions.value.any { it.title == prompt && it.isRunningNow } }
        // Nothing is on the activity channel yet, because the live activity setting is still off.
        assertTrue(posted("imake_activity").isEmpty())

        openMenu(R.string.menu_chat, text(R.string.tab_settings))
        shows(text(R.string.tab_settings)).performClick()
        shows(text(R.string.settings_live_activity)).performScrollTo()
        // The switch is found as the toggleable node that sits beside the setting's label.
        compose.onNode(isToggleable() and hasAnySibling(hasText(text(R.string.settings_live_activity)))).performClick()
        // The live notification shows the prompt as both its title and its text.
        waitFor { posted("imake_activity").any { it.says(prompt, prompt) } }
        // The longer wait covers the 8-second turn before the reply is posted on the sessions
        // channel.
        waitFor(15_000) { posted("imake_sessions").any { it.says(prompt, Stubs.replyTo(prompt)) } }
        // Once the session has finished, the live notification is gone.
        waitFor { posted("imake_activity").isEmpty() }
    }

    @Test
    fun restartCountdownCountsDown() {
        signIn()
        waitForRealtime()
        Stubs.broadcast(buildJsonObject { put("type", "restart_countdown"); put("countdownSeconds", 30); put("reason", "Installing the update") })
        // Builds the title from the plural resource, with the seconds left as both the quantity
        // and the format argument.
        val title = { n: Int -> compose.activity.resources.getQuantityString(R.plurals.countdown_title, n, n) }
        // singleOrNull requires exactly one deployment notification at 30 and again at 29, so the
        // countdown updates it rather than adding new ones.
        waitFor { posted("imake_deployment").singleOrNull()?.says(title(30), "Installing the update") == true }
        waitFor { posted("imake_deployment").singleOrNull()?.says(title(29), "Installing the update") == true }
    }
}
