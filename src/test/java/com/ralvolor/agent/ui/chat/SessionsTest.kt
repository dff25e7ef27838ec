/*
 * Exercises the session list and the conversation sheet on a small screen against the Stubs hub.
 * It covers computer filtering and switching, search, attachments with consent, a running turn
 * with queue and stop, paging earlier turns, a new session with options, and row actions. inChat
 * narrows a matcher to nodes under an ancestor that also holds a text field, which only the open
 * sheet has. streams matches a partial reply. Tests set hub turn timing with setTurnMillis before
 * opening, then check both on-screen text and the requests and state the hub recorded.
 */
package com.ralvolor.agent.ui.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.ClusterClient
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.data.DraftStore
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs

/** A phone-sized screen: the automation sheet does not fit Robolectric's default 470dp. */
@Config(qualifiers = "w360dp-h760dp")
class SessionsTest : AppTest() {
    private fun openChat(expect: String = "Summarise today's failing tests") {
        signIn()
        openMenu(R.string.menu_chat, expect)
    }

    /**
     * Uses n as both the plural selector and the format argument. For example,
     * plural(home_session_count, 3) gives the resource's text for three with 3 filled in.
     */
    private fun plural(id: Int, n: Int) = compose.activity.resources.getQuantityString(id, n, n)

    /** Nodes inside the open conversation sheet, the one screen with a text field. */
    private fun inChat(m: SemanticsMatcher) = m and hasAnyAncestor(hasAnyDescendant(hasSetTextAction()))

    private fun chatShows(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(inChat(hasText(text, substring))).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a proper prefix of [reply] in the conversation: the reply streaming in. */
    private fun streams(reply: String) = waitFor {
        // A node matches when one of its text values is non-empty, shorter than reply and a prefix
        // of it. With reply "abc", "ab" matches while "abc" and "" do not. Passing this proves the
        // reply was seen partly written, before chatShows sees it whole.
        compose.onAllNodes(inChat(SemanticsMatcher("part of \"$reply\"") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.length in 1 until reply.length && reply.startsWith(it.text) }
        })).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Polls until nothing matches, for elements that disappear asynchronously.
     */
    private fun gone(m: SemanticsMatcher) = waitFor { compose.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    private fun tap(desc: Int) = compose.onNode(hasContentDescription(text(desc))).performClick()

    private fun type(value: String) = compose.onNode(hasSetTextAction()).performTextReplacement(value)

    private fun attach(item: Int) {
        tap(R.string.chat_attach)
        shows(text(item)).performClick()
    }

    /**
     * The hub records the method as a JSON string; only POSTs count, so reads of the same path are
     * ignored.
     */
    private fun posts(path: String) = Stubs.received(path).filter { it["method"]!!.jsonPrimitive.content == "POST" }

    /**
     * Returns null when the id is not in that computer's list, but throws if the computer itself
     * is missing from hub state.
     */
    private fun session(nodeId: String, id: String): JsonObject? =
        Stubs.hubState()["sessions"]!!.jsonObject[nodeId]!!.jsonArray.map { it.jsonObject }
            .firstOrNull { it["id"]!!.jsonPrimitive.content == id }

    private fun rowMenu(title: String, item: Int) {
        // The row's menu button is the clickable node whose direct parent carries the title text.
        compose.onNode(hasClickAction() and hasParent(hasText(title))).performClick()
        shows(text(item)).performClick()
    }

    @Test
    fun listShowsSessionsLeavesHiddenComputersOutAndSwitchesComputers() {
        // A third computer with no sessions raises the node count to three and is the target of
        // the switch later.
        Stubs.addComputer("spare-mac", "Spare Mac")
        openChat()
        shows(plural(R.plurals.home_session_count, 3))
        shows(plural(R.plurals.home_active_count, 0))
        shows(plural(R.plurals.home_node_count, 3))
        shows("Write the release notes for version 1.4.2")
        // This title must not be listed, not even as a substring match.
        assertTrue(compose.onAllNodes(hasText("Rebuild the container images", true)).fetchSemanticsNodes().isEmpty())
        // Hiding node-studio-mac removes its sessions from the list, checked through the release
        // notes row.
        ClusterClient.toggleServerVisibility("node-studio-mac")
        gone(hasText("Write the release notes for version 1.4.2"))
        shows(text(R.string.home_all_servers)).performClick()
        shows("Spare Mac")
        // Once hidden, studio-mac is absent from the computer picker, while the added Spare Mac is
        // offered.
        assertTrue(compose.onAllNodes(hasText("Studio Mac")).fetchSemanticsNodes().isEmpty())
        shows("Spare Mac").performClick()
        // Switching to the computer with no sessions shows the empty state and drops the other
        // computer's rows.
        shows(text(R.string.home_empty_title))
        gone(hasText("Summarise today's failing tests"))
    }

    @Test
    fun searchOpensAHitAndAFollowUpWithAFileStreamsAfterConsent() {
        // Six-second turns keep the reply in progress, so streams below can catch it partly
        // written.
        Stubs.setTurnMillis(6_000)
        openChat()
        tap(R.string.action_search)
        type("release notes")
        val title = "Write the release notes for version 1.4.2"
        // A search hit is one node carrying both the computer name and the title; waitFor covers
        // the search round trip.
        waitFor { compose.onAllNodes(hasText("Studio Mac") and hasText(title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Studio Mac") and hasText(title)).performClick()
        chatShows(title)
        chatShows(Stubs.replyTo(title))

        val ask = "Please check the attached notes"
        // Pasting from the phone reads the system clipboard, so it is filled first.
        compose.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", ask))
        attach(R.string.attach_paste_phone)
        chatShows(ask)
        val file = File(compose.activity.cacheDir, "notes.txt").apply { writeText("Backups run at 2am.\n") }
        attach(R.string.attach_file)
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the pending file picker with the cache file's URI, as if the user had picked it.
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        chatShows("notes.txt")
        tap(R.string.chat_send)
        shows(text(R.string.consent_title))
        // Without consent, sending shows the prompt and nothing has been posted to the message
        // endpoint yet.
        assertTrue(posts("/message").isEmpty())
        shows(text(R.string.consent_allow)).performClick()

        val reply = Stubs.replyTo(ask)
        streams(reply)
        chatShows(reply)
        chatShows("notes.txt")
        val sent = posts("/message").single()["body"]!!.jsonPrimitive.content
        // The sent body, held as a JSON string, must contain the pasted text and an attachedFiles
        // entry. The single upload on the hub must match the file's name and byte size.
        assertTrue(sent, ask in sent && "attachedFiles" in sent)
        val upload = Stubs.hubState()["uploads"]!!.jsonArray.single().jsonObject
        assertEquals("notes.txt", upload["name"]!!.jsonPrimitive.content)
        assertEquals(file.length().toString(), upload["size"]!!.jsonPrimitive.content)
    }

    @Test
    fun aRunningTurnStreamsQueuesStopsAndKeepsTheDraftOfAFailedSend() {
        // Thirty-second turns keep the session active through the whole queue and stop sequence.
        Stubs.setTurnMillis(30_000)
        val id = Stubs.addSession("studio-mac", "Deploy the preview build", running = true)["id"]!!.jsonPrimitive.content
        ConsentStore.grant()
        openChat("Deploy the preview build")
        shows(plural(R.plurals.home_active_count, 1))
        // One active session makes home show an active count of one and the waiting-for-agent
        // line.
        shows(text(R.string.home_waiting_for_agent))
        shows("Deploy the preview build").performClick()
        streams(Stubs.replyTo("Deploy the preview build"))

        type("Also update the changelog")
        tap(R.string.chat_send)
        // A send during a running turn is queued rather than posted. Removing it issues exactly
        // one DELETE under /queue/.
        chatShows(text(R.string.chat_queued))
        chatShows("Also update the changelog")
        compose.onNode(inChat(hasContentDescription(text(R.string.action_remove)))).performClick()
        gone(inChat(hasText("Also update the changelog")))
        assertEquals("DELETE", Stubs.received("/queue/").single()["method"]!!.jsonPrimitive.content)

        // Stop ends the turn on the hub: the session is no longer active and is marked cancelled.
        // Both values are read as JSON primitives.
        tap(R.string.chat_stop)
        gone(hasContentDescription(text(R.string.chat_stop)))
        assertEquals("false", session("studio-mac", id)!!["isActive"]!!.jsonPrimitive.content)
        assertEquals("true", session("studio-mac", id)!!["cancelled"]!!.jsonPrimitive.content)

        type("Keep this for later")
        // The draft is stored per session id while typing, before the sheet is closed.
        waitFor { DraftStore.load(id) == "Keep this for later" }
        tap(R.string.action_close)
        gone(hasSetTextAction())
        // Closing the sheet must drop this session's id from every realtime connection's
        // subscriptions on the hub.
        waitFor { Stubs.hubState()["realtime"]!!.jsonArray.none { JsonPrimitive(id) in it.jsonObject["subscriptions"]!!.jsonArray } }
        shows("Deploy the preview build").performClick()
        // Reopening the session brings the saved draft back into the field.
        chatShows("Keep this for later")
        Stubs.setComputer("studio-mac", buildJsonObject { put("online", false) })
        tap(R.string.chat_send)
        // With studio-mac offline, the send fails with HTTP 502 and the draft text stays in the
        // field.
        chatShows("Send message: HTTP 502")
        chatShows("Keep this for later")
    }

    @Test
    fun loadEarlierFetchesTheTurnsBeforeThePage() {
        // Five-millisecond turns let the follow-up messages finish quickly.
        Stubs.setTurnMillis(5)
        val id = Stubs.addSession("studio-mac", "turn 1")["id"]!!.jsonPrimitive.content
        val http = OkHttpClient()
        // Posts turns 2 to 22 straight through the hub proxy, so the session holds 22 turns before
        // the app opens it.
        for (i in 2..22) {
            http.newCall(
                Request.Builder().url("${Stubs.hubUrl}/api/proxy/studio-mac/api/sessions/$id/message").header("X-API-Key", "k")
                    .post("""{"message":"turn $i"}""".toRequestBody("application/json".toMediaType())).build(),
            ).execute().close()
        }
        // Both fields are compared as JSON text; 22 turns and not active means every posted
        // message has finished.
        waitFor { session("studio-mac", id)!!.let { it["totalTurns"].toString() == "22" && it["isActive"].toString() == "false" } }
        openChat("turn 1")
        shows("turn 1").performClick()
        chatShows("turn 22")
        val list = compose.onNode(inChat(hasScrollToIndexAction()))
        // At the top of the first page the load-earlier row shows while turn 2 is still absent, so
        // only recent turns were loaded.
        list.performScrollToIndex(0)
        chatShows(text(R.string.chat_load_earlier))
        assertTrue(compose.onAllNodes(inChat(hasText("turn 2"))).fetchSemanticsNodes().isEmpty())
        compose.onNode(inChat(hasText(text(R.string.chat_load_earlier)))).performClick()
        // The older-turns request carries before=3, the oldest turn already loaded. Once turn 2
        // arrives, nothing older is left and the load-earlier row disappears.
        waitFor { Stubs.received("before=3").isNotEmpty() }
        list.performScrollToIndex(0)
        chatShows("turn 2")
        gone(hasText(text(R.string.chat_load_earlier)))
    }

    @Test
    fun newSessionOnAChosenComputerAndWorkspaceWithPasteAndScreenshot() {
        // Fills studio-mac's clipboard on the hub, which the paste from computer reads later, even
        // though the session itself runs on travel-laptop.
        Stubs.setClipboard("studio-mac", "Tidy the website footer links")
        ConsentStore.grant()
        openChat()
        tap(R.string.home_new_session)
        shows(text(R.string.chat_options)).performClick()
        shows(text(R.string.chat_computer)).performClick()
        shows("Travel Laptop").performClick()
        shows(text(R.string.chat_working_directory)).performClick()
        // The folder browser steps into projects, then website, and shows the full path before the
        // folder is chosen.
        shows("projects").performClick()
        shows("website").performClick()
        shows("/Users/sam/projects/website")
        shows(text(R.string.chat_use_this_folder)).performClick()

        attach(R.string.attach_paste_mac)
        shows(text(R.string.pastebin_title))
        // Pasting from a computer opens a picker; choosing studio-mac fetches its clipboard into
        // the draft.
        shows("Studio Mac").performClick()
        chatShows("Tidy the website footer links")
        attach(R.string.attach_screenshot)
        chatShows("screenshot-", substring = true)
        tap(R.string.chat_send)

        chatShows(Stubs.replyTo("Tidy the website footer links"))
        val body = Stubs.received("/api/sessions/create").single()["body"]!!.jsonPrimitive.content
        // The create request must name travel-laptop and the chosen folder and carry attachments.
        // The screenshot is the only upload and is a PNG, and the studio-mac clipboard was fetched
        // exactly once.
        assertTrue(body, "\"nodeId\":\"travel-laptop\"" in body && "\"workspace\":\"/Users/sam/projects/website\"" in body && "attachedFiles" in body)
        assertEquals("image/png", Stubs.hubState()["uploads"]!!.jsonArray.single().jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals(1, Stubs.received("/api/proxy/studio-mac/api/clipboard").size)
    }

    @Test
    fun rowActionsRenameAutomateAndArchive() {
        openChat()
        val title = "Summarise today's failing tests"
        rowMenu(title, R.string.action_rename)
        shows(text(R.string.rename_title))
        // The new title is saved on the hub; travel-laptop holds a single session, which single()
        // also asserts.
        type("Failing tests digest")
        shows(text(R.string.action_save)).performClick()
        shows("Failing tests digest")
        val renamed = Stubs.hubState()["sessions"]!!.jsonObject["travel-laptop"]!!.jsonArray.single().jsonObject
        assertEquals("Failing tests digest", renamed["title"]!!.jsonPrimitive.content)

        rowMenu("Failing tests digest", R.string.action_automate)
        shows(text(R.string.automation_title_new))
        type("Rerun the failing tests until they pass")
        shows(text(R.string.automation_start)).performClick()
        // Starting an automation adds one entry for travel-laptop. Opening the menu again shows
        // the active variant, whose stop empties that list.
        waitFor { Stubs.hubState()["automations"]!!.jsonObject["travel-laptop"]!!.jsonArray.size == 1 }
        gone(hasText(text(R.string.automation_title_new)))
        rowMenu("Failing tests digest", R.string.action_automate)
        shows(text(R.string.automation_title_active))
        shows(text(R.string.automation_stop)).performClick()
        waitFor { Stubs.hubState()["automations"]!!.jsonObject["travel-laptop"]!!.jsonArray.isEmpty() }
        gone(hasText(text(R.string.automation_title_active)))

        // Archiving removes the row, lowers the session count to two and moves one session into
        // travel-laptop's archive.
        rowMenu("Failing tests digest", R.string.action_archive)
        gone(hasText("Failing tests digest"))
        shows(plural(R.plurals.home_session_count, 2))
        assertEquals(1, Stubs.hubState()["archive"]!!.jsonObject["travel-laptop"]!!.jsonArray.size)
    }
}
