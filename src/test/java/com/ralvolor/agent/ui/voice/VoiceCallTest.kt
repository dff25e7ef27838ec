/*
 * Tests the voice call opened from the summary tab against the stub hub and live service.
 * startCall grants the microphone and consent, feeds Robolectric's audio recorder silence at
 * real-time pace and waits for the listening state. Stubs.userSays supplies a tool name with JSON
 * arguments, and each result is checked both in the on-screen transcript and in the hub's state.
 * Hanging up must upload the call log. Other tests cover hanging up before the call opens, a
 * denied microphone, and a call history synced with entries uploaded from elsewhere.
 */
package com.ralvolor.agent.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ralvolor.agent.AppTest
import com.ralvolor.agent.R
import com.ralvolor.agent.data.AuthManager
import com.ralvolor.agent.data.ConsentStore
import com.ralvolor.agent.voice.VoiceCallController
import com.ralvolor.agent.voice.VoiceCallLogStore
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.Stubs

class VoiceCallTest : AppTest() {
    /** Signs in, with the microphone allowed, and starts a call. */
    private fun startCall() {
        // Granted ahead so the call skips the runtime permission request, which
        // deniedMicrophoneIsExplainedAndNoCallStarts covers instead.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ConsentStore.grant()
        // The microphone: silence at its real pace, 32 bytes a millisecond at 16 kHz.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // size / 32 gives milliseconds, so a 3 200-byte read sleeps 100 ms. The buffer is
                // left as it is, and the full size is reported as read.
                Thread.sleep(size / 32L)
                return size
            }
        })
        openCall()
        shows(text(R.string.call_listening))
    }

    /** Signs in and opens the call from the summary tab's call button. */
    private fun openCall() {
        signIn()
        openMenu(R.string.menu_chat, text(R.string.tab_summary))
        shows(text(R.string.tab_summary)).performClick()
        // The call button is the Button-role clickable sibling of the summary title, and the first
        // is used if several match.
        val button = hasClickAction() and hasAnySibling(hasText(text(R.string.summary_title))) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        // Waits because the button may appear after the tab shows.
        waitFor { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button)[0].performClick()
    }

    /** The call screen's hang-up button: the one round button without a label. */
    private fun hangUp() = compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription(text(R.string.call_mute))) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()

    @Test
    fun callAnswersTheBriefingActsWithToolsAndIsLogged() {
        startCall()
        // Matched as a substring, since the first line continues past this quoted opening.
        shows("You asked: \"Current state of Sam's iMake sessions:", substring = true)

        // Each userSays line is a tool name, optionally followed by JSON arguments. The transcript
        // then shows the tool's result after the tool's name.
        Stubs.userSays("list_imake_computers")
        shows("list_imake_computers: - Studio Mac", substring = true)
        shows("Travel Laptop", substring = true)

        Stubs.userSays("start_imake_session {\"message\": \"Check the disk usage\", \"computer\": \"Travel Laptop\"}")
        shows("→ Started a new session on Travel Laptop: Check the disk usage")
        shows("start_imake_session: Started session", substring = true)
        // The new session must exist on the hub under the laptop's id, not only in the transcript.
        assertTrue(laptopSessions().contains("Check the disk usage"))

        hangUp()
        // Hanging up must lead to a POST of the call log. The first stored transcript must hold
        // exactly one action, and that action names the computer.
        waitFor { Stubs.received("/api/voice-calls").any { it["method"]!!.jsonPrimitive.content == "POST" } }
        assertTrue(VoiceCallLogStore.transcripts.value.first().actions.single().contains("Travel Laptop"))
    }

    @Test
    fun toolsSendArchiveAndRestoreSessionsOnTheHub() {
        startCall()
        // The session is named by its title, and the same argument is reused by the follow-up,
        // archive and restore tools.
        val session = "\"session\": \"Summarise today's failing tests\""
        Stubs.userSays("send_imake_followup {$session, \"message\": \"Rerun the failing tests\"}")
        shows("send_imake_followup: Sent to session", substring = true)
        assertTrue(laptopSessions().contains("Rerun the failing tests"))
        Stubs.userSays("archive_imake_session {$session}")
        shows("archive_imake_session: Archived", substring = true)
        // Archiving puts the session into the hub's archive under that computer's id.
        assertTrue("Summarise today" in Stubs.hubState()["archive"]!!.jsonObject["travel-laptop"].toString())
        Stubs.userSays("restore_imake_session {$session, \"computer\": \"Travel Laptop\"}")
        shows("restore_imake_session: Restored", substring = true)
        // After restore the session is back among the computer's sessions, follow-up included.
        assertTrue(laptopSessions().contains("Rerun the failing tests"))
        // Spanish for "this session", accent and all, means the open one; none was open.
        Stubs.userSays("get_imake_session {\"session\": \"esta sesión\"}")
        shows("get_imake_session: Sam had no session open", substring = true)
    }

    @Test
    fun hangingUpWhileConnectingOpensNoCall() {
        signIn()
        // Built directly, not through the screen, so start and hangUp can run back to back.
        val call = VoiceCallController(compose.activity)
        // Hung up while the cluster refresh that starts the call is still out.
        call.start()
        call.hangUp()
        // Twenty rounds of advance() and a 25 ms sleep, about 0.5 s in all, let pending work run
        // before the open-call count is checked to be 0.
        repeat(20) { advance(); Thread.sleep(25) }
        assertEquals(0, Stubs.liveState()["openCalls"]!!.jsonPrimitive.int)
    }

    @Test
    fun deniedMicrophoneIsExplainedAndNoCallStarts() {
        openCall()
        // Robolectric records the permission request without showing a prompt. The test answers it
        // as denied by calling onRequestPermissionsResult itself.
        waitFor { shadowOf(compose.activity).lastRequestedPermission != null }
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shows(text(R.string.call_mic_denied))
        assertEquals(0, Stubs.liveState()["openCalls"]!!.jsonPrimitive.int)
    }

    @Test
    fun callLogSyncsExpandsAndDeletes() {
        startCall()
        // The uploads carry the signed-in user's cluster id, so they belong to this user on the
        // hub.
        val user = AuthManager.clusterUserId
        // Calls another phone of the user saved on the hub.
        fun upload(id: String, startedAt: String, said: String, answer: String) = OkHttpClient().newCall(
            Request.Builder().url("${Stubs.hubUrl}/api/voice-calls").header("X-API-Key", "phone").post(
                """{"id":"$id","userId":"$user","startedAt":"$startedAt","endedAt":"$startedAt","lines":[{"speaker":"you",
                "text":"$said"},{"speaker":"agent","text":"$answer"}]}""".toRequestBody("application/json".toMediaType()),
            ).build(),
        ).execute().close()
        // Two calls a day apart, which the history must list newest first: call-new, then
        // call-old.
        upload("call-old", "2025-01-01T10:00:00Z", "What failed today?", "Nothing failed today.")
        upload("call-new", "2025-01-02T10:00:00Z", "Is the build done?", "The build is done.")

        compose.onNodeWithContentDescription(text(R.string.call_history)).performClick()
        shows("Nothing failed today.").performClick()
        shows("${text(R.string.call_you)}: What failed today?")
        assertEquals(listOf("call-new", "call-old"), VoiceCallLogStore.transcripts.value.map { it.id })

        // The delete button is found as a child of the row showing the old call's answer, so only
        // that entry goes, both on screen and on the hub.
        compose.onNode(hasContentDescription(text(R.string.delete_call)) and hasParent(hasText("Nothing failed today."))).performClick()
        waitFor { hubCalls() == listOf("call-new") }
        assertTrue(compose.onAllNodesWithText("Nothing failed today.").fetchSemanticsNodes().isEmpty())

        // Clear all empties the screen at once and, after a wait, the hub.
        compose.onNodeWithContentDescription(text(R.string.clear_all_calls)).performClick()
        shows(text(R.string.call_history_empty))
        waitFor { hubCalls().isEmpty() }
    }

    private fun laptopSessions() = Stubs.hubState()["sessions"]!!.jsonObject["travel-laptop"].toString()

    private fun hubCalls() = Stubs.hubState()["voiceCalls"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
}
