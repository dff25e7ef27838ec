package com.ralvolor.agent

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralvolor.agent.data.AuthManager
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import stubs.Stubs

/**
 * The app as a user meets it: the manifest's IMakeApplication and MainActivity under Robolectric, with
 * the stand-ins of stubs/ on 127.0.0.1 behind the app's settings.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Before
    fun resetStandIns() = Stubs.reset()

    fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** Waits until a node with [text] shows, then returns it. */
    fun shows(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Waits for [condition] while the app works: the main looper's clock moves on (the app's delays and polls on
     * the main thread run) and the stand-ins answer on their own threads.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out after $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(10)
        }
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

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() = Stubs.start()
    }
}
