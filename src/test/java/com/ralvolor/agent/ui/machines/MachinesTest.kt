/*
 * Covers the computers tab: health readouts and refresh, the tools in each computer's menu,
 * desktop setup for a first computer, and the this-device list of cloud sites. Tests change the
 * Stubs hub (computer fields, clipboards, added or removed computers), then assert on the screen
 * and on recorded requests or hub state. menu finds a computer's menu button by its ancestors
 * while excluding the this-device card, then picks the item from the popup. phoneClipboard reads
 * back what the app copied.
 */
package com.ralvolor.agent.ui.machines

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.CloudSessionStore
import com.ralvolor.agent.data.SessionStore
import com.ralvolor.agent.data.SiteModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

class MachinesTest : AppTest() {
    private fun openMachines() {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.tab_machines))
        compose.onNode(hasText(text(R.string.tab_machines)) and hasClickAction()).performClick()
    }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Opens [computer]'s menu and picks [item]. */
    private fun menu(computer: String, item: Int) {
        // The button must sit under a node containing the computer's name but not the this-device
        // title, so the this-device card's button is never picked.
        compose.onNode(
            hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText(computer)) and !hasAnyDescendant(hasText(text(R.string.this_device_title)))),
        ).performClick()
        // Limiting the match to popup ancestors selects the menu item, not a control with the same
        // text behind it.
        compose.onNode(hasText(text(item)) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun phoneClipboard() =
        (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    private fun computerIds() = Stubs.hubState()["computers"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }

    @Test
    fun listsComputersWithHealthAndRefreshes() {
        openMachines()
        shows("Studio Mac")
        // Two of three computers are online, shown as a count over the total.
        shows("${text(R.string.machine_online)} 2/3", substring = true)
        shows("${text(R.string.health_cpu)} 19%", substring = true)
        shows("${text(R.string.health_battery)} 76%", substring = true)
        // Scrolling composes the Build Box row further down, so the online count and the offline
        // label cover every row.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Build Box"))
        assertEquals(2, compose.onAllNodesWithText(text(R.string.machine_online)).fetchSemanticsNodes().size)
        shows(text(R.string.machine_offline))
        // Only the CPU field changes on the hub; the screen shows 77% only after the refresh
        // action.
        Stubs.setComputer("studio-mac", buildJsonObject { put("cpuUsage", 77.0) })
        compose.onNode(hasContentDescription(text(R.string.action_refresh))).performClick()
        shows("${text(R.string.health_cpu)} 77%", substring = true)
    }

    @Test
    fun toolsActOnTheComputerAndUnlinkRemovesIt() {
        Stubs.setClipboard("studio-mac", "notes from the mac")
        openMachines()
        shows("Studio Mac")
        menu("Studio Mac", R.string.machine_screenshot)
        // The screenshot appears as an image carrying the same label, and the hub must have
        // received the screenshot proxy request.
        waitFor { compose.onAllNodes(hasContentDescription(text(R.string.machine_screenshot))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(Stubs.received("/api/proxy/studio-mac/api/screenshot").isNotEmpty())
        tap(text(R.string.action_close))

        menu("Studio Mac", R.string.machine_clipboard)
        shows("notes from the mac")
        tap(text(R.string.action_copy))
        assertEquals("notes from the mac", phoneClipboard())

        menu("Studio Mac", R.string.machine_volume)
        shows("Built-in speakers")
        compose.onNode(isToggleable()).performClick()
        // The toggle sets studio-mac to muted in the hub's machines state.
        waitFor { Stubs.hubState()["machines"]!!.jsonObject["studio-mac"]!!.jsonObject["muted"]!!.jsonPrimitive.boolean }
        tap(text(R.string.action_close))

        menu("Studio Mac", R.string.machine_config)
        shows("/Users/sam/projects", substring = true)
        tap(text(R.string.action_close))

        menu("Studio Mac", R.string.machine_new_session)
        shows(text(R.string.chat_placeholder))
        // A new session from the menu opens the chat sheet bound to studio-mac.
        assertEquals("studio-mac", SessionStore.activeEntry.value.nodeId)
        compose.onNode(hasContentDescription(text(R.string.action_close))).performClick()
        compose.onNode(hasText(text(R.string.tab_machines)) and hasClickAction()).performClick()

        Stubs.setComputer("studio-mac", buildJsonObject { put("online", false) })
        menu("Studio Mac", R.string.machine_clipboard)
        // With the computer offline, the clipboard dialog shows the proxy's HTTP 502 error.
        shows("HTTP 502", substring = true)
        tap(text(R.string.action_close))

        menu("Studio Mac", R.string.machine_unlink)
        // Unlink removes the computer from the hub and its row from the screen.
        waitFor { "studio-mac" !in computerIds() && compose.onAllNodesWithText("Studio Mac").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun desktopSetupShowsTheCommandAndNoticesANewComputer() {
        // Removes every computer, then adds one with nodeType infrastructure. The tab still shows
        // the no-computers state, so that node is not listed as a computer.
        computerIds().forEach(Stubs::removeComputer)
        Stubs.addComputer("relay", "Relay", fields = buildJsonObject { put("nodeType", "infrastructure") })
        openMachines()
        shows(text(R.string.machines_none_title))
        compose.onNode(hasText(text(R.string.machines_setup)) and hasClickAction()).performScrollTo().performClick()
        val command = shows("curl -fsSL ${Stubs.hubUrl}/install.sh", substring = true)
        shows("sam@example.com")
        shows(text(R.string.setup_check_again))
        compose.onNode(hasText(text(R.string.setup_copy_command)) and hasClickAction()).performScrollTo().performClick()
        shows(text(R.string.setup_copied))
        // The copied text equals the full text of the node showing the install command.
        assertEquals(command.fetchSemanticsNode().config[SemanticsProperties.Text][0].text, phoneClipboard())
        // This computer is added while the setup sheet is open. The wait below advances the
        // compose clock 500 ms per try until the connected message shows.
        Stubs.addComputer("new-pc", "New PC")
        // The sheet's poll waits on the composition's clock.
        waitFor { compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText(text(R.string.setup_connected)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thisDeviceListsOpensAndDeletesCloudSites() {
        openMachines()
        // Starts a cloud build straight through the store and reads back the new site's URL. The
        // !! operators require the site and its URL to exist as soon as startBuild returns.
        val url = runBlocking { CloudSessionStore.startBuild("A page for a bakery", "Bakery page", SiteModel.DEFAULT) }
            .let { CloudSessionStore.site(it.id)!!.url!! }
        tap(text(R.string.this_device_title))
        shows("Bakery page")
        compose.onNode(hasContentDescription(text(R.string.chat_open_result))).performClick()
        // Opening the result starts an activity for exactly the site's URL.
        assertEquals(url, shadowOf(compose.activity).nextStartedActivity.data.toString())
        compose.onNode(hasContentDescription(text(R.string.action_delete))).performClick()
        // Delete removes the site from the build stub, after which the empty state shows.
        waitFor { Stubs.buildState()["sites"]!!.jsonArray.isEmpty() }
        shows(text(R.string.this_device_empty_title))
    }
}
