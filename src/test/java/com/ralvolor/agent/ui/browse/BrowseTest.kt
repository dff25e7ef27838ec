/*
 * Covers the archive list in settings, the downloads sheet and the hidden releases entry, with the
 * Stubs hub serving as both backend and source of truth. archiveOnStudio sends a DELETE for a
 * session through the hub proxy before the UI opens. archived reads back the titles now held in
 * the hub's studio-mac archive. Tests then drive the UI and poll with waitFor until hub state and
 * screen agree.
 */
package com.ralvolor.agent.ui.browse

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

class BrowseTest : AppTest() {
    private fun openChat() {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.home_title))
    }

    private fun archiveOnStudio(title: String) {
        // Finds the session id by exact title in the hub's studio-mac list; first throws if no
        // title matches, which stops the test before any UI work.
        val id = Stubs.hubState()["sessions"]!!.jsonObject["studio-mac"]!!.jsonArray
            .first { it.jsonObject["title"]!!.jsonPrimitive.content == title }.jsonObject["id"]!!.jsonPrimitive.content
        val request = Request.Builder().url("${Stubs.hubUrl}/api/proxy/studio-mac/api/sessions/$id")
            .header("X-API-Key", "key").delete().build()
        OkHttpClient().newCall(request).execute().close()
    }

    private fun archived() = Stubs.hubState()["archive"]!!.jsonObject["studio-mac"]!!.jsonArray
        .map { it.jsonObject["title"]!!.jsonPrimitive.content }

    @Test
    fun archiveFromSettingsListsRestoresAndDeletesForGood() {
        val fix = "Fix the redirect loop on the staging sign-in page"
        val notes = "Write the release notes for version 1.4.2"
        // Notes is archived before fix, which sets up the ordering check below.
        archiveOnStudio(notes)
        archiveOnStudio(fix)
        openChat()
        compose.onNode(hasText(text(R.string.tab_settings)) and hasClickAction()).performClick()
        shows(text(R.string.settings_archive)).performScrollTo().performClick()
        shows("#2 $notes")
        shows("#1 $fix")
        // Most recently archived first, though created earlier.
        val top = { t: String -> compose.onAllNodesWithText(t, substring = true)[0].fetchSemanticsNode().boundsInRoot.top }
        // Compares the top edge, in root coordinates, of the first node containing each title; a
        // smaller value means higher on screen.
        assertTrue(top(fix) < top(notes))

        // A restore the offline computer refuses keeps the row.
        Stubs.setComputer("studio-mac", buildJsonObject { put("online", false) })
        // Index 1 is the second restore button, the notes row, because fix is listed first.
        compose.onAllNodes(hasContentDescription(text(R.string.archive_restore)))[1].performClick()
        waitFor { Stubs.received("/restore").isNotEmpty() }
        // A refused restore gives no UI change to wait for, so five rounds of advance plus a short
        // sleep let the failed response reach the screen before the row is checked again.
        repeat(5) { advance(); Thread.sleep(50) }
        shows("#2 $notes")
        Stubs.setComputer("studio-mac", buildJsonObject { put("online", true) })

        compose.onAllNodes(hasContentDescription(text(R.string.archive_restore)))[1].performClick()
        waitFor { archived() == listOf(fix) }
        waitFor { compose.onAllNodesWithText("#2 $notes").fetchSemanticsNodes().isEmpty() }
        // The restored session is back in the hub's sessions, matched as a substring of the
        // serialized JSON.
        assertTrue(Stubs.hubState()["sessions"].toString().contains(notes))

        // Only the fix row remains, so the single delete button removes it, and it does not come
        // back under sessions.
        compose.onNodeWithContentDescription(text(R.string.action_delete)).performClick()
        waitFor { archived().isEmpty() }
        shows(text(R.string.archive_empty_title))
        assertTrue(!Stubs.hubState()["sessions"].toString().contains(fix))
    }

    @Test
    fun downloadsSurviveAnUnreachableHubReloadOnPushAndOpen() {
        openChat()
        val hub = Stubs.hubUrl
        // Points the hub URL property at an address the test treats as unreachable, so the first
        // downloads load fails and the empty state must still appear. The finally block puts the
        // real URL back even if that assertion throws.
        System.setProperty(Stubs.HUB_URL, "http://127.0.0.1:9")
        try {
            compose.onNodeWithContentDescription(text(R.string.action_downloads)).performClick()
            shows(text(R.string.downloads_empty_title))
        } finally {
            System.setProperty(Stubs.HUB_URL, hub)
        }
        // A download added on the hub while the sheet is open must appear without reopening it,
        // next to the earlier entries, with category, repo and error text.
        Stubs.putDownload(buildJsonObject {
            put("id", "dl-3"); put("filename", "image-xl.safetensors"); put("status", "failed")
            put("category", "image"); put("repo", "stand-in/image-xl"); put("error", "Disk full")
        })
        shows("image · stand-in/image-xl")
        shows("Disk full")
        shows("tts · stand-in/voice-small")

        shows("llm · stand-in/coder-7b").performClick()
        var intent: Intent? = null
        // Robolectric records activities the app starts, and waitFor polls until the click has
        // launched one.
        waitFor { intent = shadowOf(compose.activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The opened link uses the hub URL saved before the override, with the download id in the
        // file path.
        assertEquals("$hub/api/downloads/dl-1/file", intent!!.data.toString())
    }

    @Test
    fun releasesAreHiddenForThisUser() {
        openChat()
        waitFor { compose.onAllNodes(hasContentDescription(text(R.string.action_downloads))).fetchSemanticsNodes().isNotEmpty() }
        // Waits for the downloads action first, so the zero count for releases is taken on a drawn
        // header rather than an empty screen.
        assertEquals(0, compose.onAllNodes(hasContentDescription(text(R.string.releases_title))).fetchSemanticsNodes().size)
    }
}
