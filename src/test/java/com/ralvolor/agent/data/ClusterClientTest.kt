/*
 * Exercises ClusterClient against the hub in Stubs and against a MockWebServer that plays a custom
 * computer. The first test covers consent: creating a session or sending a message throws
 * ConsentRequiredException for both a hub node and a custom server until ConsentStore.grant is
 * called, and no upload or session request goes out before then. The second test checks how
 * fetchSessionDetail pages a transcript.
 */
package com.ralvolor.agent.data

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Stubs

class ClusterClientTest : DataTest() {
    private val studio = ServerEntry(id = "node-studio-mac", label = "Studio Mac", nodeId = "studio-mac")

    @Test
    fun withoutConsentNothingIsSent() {
        AuthManager.loginAsTestUser()
        val id = Stubs.addSession("studio-mac", "Fix the build")["id"]!!.jsonPrimitive.content
        // A custom server entry that points at the hub's URL, so any request that got through
        // would show up in Stubs.received.
        val custom = CustomServer("own", "Own", Stubs.hubUrl, "key").toEntry()
        val files = listOf(AttachedFile("notes.txt", "text/plain", "hello".toByteArray()))
        listOf(studio, custom).forEach { entry ->
            assertThrows(ConsentRequiredException::class.java) { runBlocking { ClusterClient.createSession("Plan", entry, files) } }
            assertThrows(ConsentRequiredException::class.java) { runBlocking { ClusterClient.sendMessage(id, "More", entry, files) } }
        }
        // Both paths being empty shows that the refusal comes before any upload or session
        // request.
        assertEquals(emptyList<Any>(), Stubs.received("/upload") + Stubs.received("/api/sessions"))
        ConsentStore.grant()
        val created = runBlocking { ClusterClient.createSession("Plan the launch", studio, files) }
        assertEquals("studio-mac", created.nodeId)
        // The created session's first message lists the attached file by its name.
        assertEquals(listOf("notes.txt"), created.messages.first().attachments)
    }

    @Test
    fun sessionDetailKeepsTheRicherTranscriptAndPages() {
        AuthManager.loginAsTestUser()
        ConsentStore.grant()
        Stubs.setTurnMillis(100)
        val id = Stubs.addSession("studio-mac", "First ask")["id"]!!.jsonPrimitive.content
        runBlocking {
            ClusterClient.sendMessage(id, "Second ask", studio)
            ClusterClient.sendMessage(id, "Third ask", studio)
        }
        // Three asks and their three replies make six messages once both new turns are answered;
        // the first message's id is built from the session id, turn 1 and the user role.
        waitFor { runBlocking { ClusterClient.fetchSessionDetail(id, studio) }.messages.size == 6 }
        assertEquals("$id-1-user", runBlocking { ClusterClient.fetchSessionDetail(id, studio) }.messages.first().id)

        // A computer that restarted holds only its latest reply; the hub kept the whole transcript.
        val computer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        // The only queued response holds a single agent message.
        computer.enqueue(MockResponse().setBody("""{"id":"$id","title":"Asks","messages":[{"role":"agent","content":"Latest"}]}"""))
        val entry = CustomServer("lab", "Lab", computer.url("/").toString(), "key").toEntry()
        // Asks the computer for one turn before turn 3.
        val page = runBlocking { ClusterClient.fetchSessionDetail(id, entry, limit = 1, before = 3) }
        // The paging arguments travel as the limit and before query parameters.
        assertEquals("/api/sessions/$id?limit=1&before=3", computer.takeRequest().path)
        // The page holds turn 2's ask and its reply, not the computer's lone "Latest".
        assertEquals(listOf("Second ask", Stubs.replyTo("Second ask")), page.messages.map { it.content })
        // Three turns in total, with turn 2 the oldest loaded, so older messages remain to fetch.
        assertEquals(listOf(3, 2), listOf(page.totalTurns, page.oldestLoadedTurn))
        assertTrue(page.hasMoreMessages)
        computer.shutdown()
    }
}
