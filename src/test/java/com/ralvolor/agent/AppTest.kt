package com.ralvolor.agent

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.DataTest
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.Dispatchers
import stubs.Stubs

/**
 * The app as a user meets it: the manifest's IMakeApplication and MainActivity under Robolectric, with
 * the stand-ins of stubs/ on 127.0.0.1 behind the app's settings.
 */
abstract class AppTest : DataTest() {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** Waits until a node with [text] shows, then returns it. */
    fun shows(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    override fun settle() = compose.waitForIdle()

    /** The screens' own delays run on the compose clock, beside the main looper's. */
    override fun advance() {
        super.advance()
        compose.mainClock.advanceTimeBy(100)
    }

    /** Signs in as a browser would: the app opens the hub's loginUrl, the test visits it, the app's poll completes. */
    fun signIn() {
        shows(text(R.string.login_google_browser)).performClick()
        var url: String? = null
        waitFor { url = shadowOf(compose.activity).nextStartedActivity?.data?.toString(); url != null }
        Stubs.browse(url!!)
        waitFor { AuthManager.isLoggedIn.value && AuthManager.userId.value.isNotEmpty() }
        shows(text(R.string.menu_chat))
    }

    /** Opens a menu card and waits for [expect] to show. */
    fun openMenu(card: Int, expect: String) {
        compose.onNode(hasText(text(card))).performClick()
        shows(expect)
    }
}
