/*
 * Tests the game factory form: icon suggestions fetched for a title, a build that lands in the
 * game list, and when the build button is enabled. The view model comes from the activity's
 * ViewModelProvider, so tests read its iconOptions state directly. iconRequests counts POST
 * /v1/icons entries in the build stub's request log to tell how many fetches ran.
 */
package com.ralvolor.agent.ui.game

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.CloudSessionStore
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.Stubs

class GameFactoryScreenTest : AppTest() {
    /**
     * A getter, so each read resolves against the current activity; the provider hands back the
     * same instance for that activity.
     */
    private val vm get() = ViewModelProvider(compose.activity)[GameFactoryViewModel::class.java]
    /**
     * The first text field on the form is the title.
     */
    private val title get() = compose.onAllNodes(hasSetTextAction())[0]
    private val build get() = compose.onNodeWithText(text(R.string.game_build_my_game)).performScrollTo()

    private fun iconRequests() = Stubs.buildState()["requests"]!!.jsonArray.count { it.jsonPrimitive.content == "POST /v1/icons" }

    private fun openForm() {
        signIn()
        openMenu(R.string.menu_game_factory, text(R.string.game_factory_create_new))
        compose.onNodeWithText(text(R.string.game_factory_create_new)).performClick()
        shows(text(R.string.icon_name_it_for_ideas))
    }

    @Test
    fun aBuiltGameIsReadyInYourGamesAndOpensItsChat() {
        openForm()
        title.performTextInput("Moon Rescue")
        compose.onNodeWithText(text(R.string.game_type_platformer)).performClick()
        // A title and a chosen type yield four icon options, each with an image, from exactly four
        // icon requests.
        waitFor { vm.iconOptions.value.size == 4 && vm.iconOptions.value.all { it.image != null } }
        assertEquals(4, iconRequests())
        // Cut below three characters and typed back, the same title fetches its icons again.
        title.performTextReplacement("Mo")
        title.performTextReplacement("Moon Rescue")
        waitFor { vm.iconOptions.value.size == 4 && vm.iconOptions.value.all { it.image != null } }
        assertEquals(8, iconRequests())

        build.performClick()
        shows("Build a playable browser game called \"Moon Rescue\"", substring = true)
        // A build can take long, so this wait allows up to 60 seconds for the site with this title
        // to report ready.
        waitFor(60_000) { CloudSessionStore.sites.value.firstOrNull { it.title == "Moon Rescue" }?.isReady == true }

        compose.onNodeWithContentDescription(text(R.string.action_close)).performClick()
        shows(text(R.string.tab_menu)).performClick()
        openMenu(R.string.menu_game_factory, text(R.string.game_factory_your_games))
        shows(text(R.string.game_ready_to_play))
        compose.onNodeWithText("Moon Rescue").performClick()
        shows("Build a playable browser game called \"Moon Rescue\"", substring = true)
    }

    @Test
    fun anEmptyTitleKeepsBuildDisabled() {
        openForm()
        build.assertIsNotEnabled()
        // A whitespace-only title keeps the button disabled and two visible characters enable it.
        // Even after a second of idle main-looper time, no icon options appear for the short
        // title.
        title.performTextInput("   ")
        build.assertIsNotEnabled()
        title.performTextReplacement("Ox")
        build.assertIsEnabled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(vm.iconOptions.value.isEmpty())
    }
}
