/*
 * Sends MainActivity intents in the way a sharing app or the launcher would, and checks which
 * screen each one opens. shortcutIntents parses the shortcuts XML resource into the intents that a
 * launcher would build from it. deliver hands an intent to the already running activity through
 * onNewIntent. Each test signs in first and then reaches its screens without restarting the
 * activity.
 */
package com.ralvolor.agent

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.xmlpull.v1.XmlPullParser

class ShortcutsTest : AppTest() {
    /** The intents res/xml/shortcuts.xml gives the launcher, as the launcher builds them. */
    private fun shortcutIntents(): List<Intent> {
        val res = compose.activity.resources
        val parser = res.getXml(R.xml.shortcuts)
        val ns = "http://schemas.android.com/apk/res/android"
        // An attribute given as a string resource reference is resolved to its text, and a literal
        // attribute is read as it stands; getAttributeResourceValue returns 0 when the value is no
        // reference.
        fun value(name: String) = parser.getAttributeResourceValue(ns, name, 0).takeIf { it != 0 }?.let(res::getString)
            ?: parser.getAttributeValue(ns, name)
        val intents = mutableListOf<Intent>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only intent start tags become intents, so the enclosing shortcut tags and every
            // other parser event are skipped.
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "intent") continue
            intents += Intent(value("action"), Uri.parse(value("data"))).setClassName(value("targetPackage"), value("targetClass"))
        }
        return intents
    }

    private fun deliver(intent: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)

    @Test
    fun sharedTextAndShortcutsReachTheirScreens() {
        signIn()
        // A plain-text share opens the new chat screen with the shared text filled in.
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this page"))
        shows(text(R.string.chat_new_title))
        shows("Look at this page")
        compose.onNodeWithContentDescription(text(R.string.action_close)).performClick()

        // Destructuring takes the first two intents in file order, so the order in the XML decides
        // which one is the new session and which is the call.
        val (newSession, call) = shortcutIntents()
        assertEquals(listOf("imake://new", "imake://call"), listOf(newSession.dataString, call.dataString))
        assertEquals(MainActivity::class.java.name, newSession.component?.className)
        deliver(newSession)
        shows(text(R.string.chat_new_title))
        compose.onNodeWithContentDescription(text(R.string.action_close)).performClick()
        deliver(call)
        shows(text(R.string.call_title))
    }

    @Test
    fun inviteLinkKeepsChatOnSessionsWhileFriendsAreHidden() {
        signIn()
        // An invite link arrives while signed in, and the chat menu must still open with its
        // Sessions tab selected.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("imake://invite/JORD-7Q2K")))
        openMenu(R.string.menu_chat, text(R.string.tab_settings))
        compose.onNode(hasText(text(R.string.tab_sessions)) and hasClickAction()).assertIsSelected()
    }
}
