/*
 * Covers the cloud build path in two parts. The first part follows CloudAgentClient's proxy token:
 * it is minted on first use, kept in Prefs, and dropped when the hub refuses it. The second
 * follows CloudSessionStore taking a build from its start to a ready site. Once the build is
 * ready, its session also appears in SessionStore's list for this device.
 */
package com.ralvolor.agent.data

import android.os.Looper
import com.ralvolor.agent.core.HttpError
import com.ralvolor.agent.core.Prefs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

class CloudSessionStoreTest : DataTest() {
    /**
     * Counts the token mint requests that the hub has recorded since the last reset.
     */
    private fun mints() = Stubs.received("/api/proxy-auth/mint").size

    @Test
    fun tokenIsMintedOnceAndDroppedOnRefusal() {
        // With no one signed in, list fails with NOT_SIGNED_IN.
        val signedOut = assertThrows(CloudAgentClient.ClientError::class.java) { runBlocking { CloudAgentClient.list() } }
        assertEquals(CloudAgentClient.ClientError.Kind.NOT_SIGNED_IN, signedOut.kind)
        AuthManager.loginAsTestUser()
        // Two calls in a row share the single token that the first one minted.
        runBlocking { CloudAgentClient.list(); CloudAgentClient.quota() }
        assertEquals(1, mints())
        // Replaces the kept token with one the hub rejects, so the next list fails with 401 and
        // the stored token is cleared without a new mint in that call.
        Prefs.put(CloudAgentClient.PROXY_TOKEN_KEY, "revoked")
        assertEquals(401, assertThrows(HttpError::class.java) { runBlocking { CloudAgentClient.list() } }.status)
        assertNull(Prefs.stringOrNull(CloudAgentClient.PROXY_TOKEN_KEY))
        // The following call mints a fresh token, which brings the mint count to 2.
        assertEquals(20, runBlocking { CloudAgentClient.quota() }.second)
        assertEquals(2, mints())
    }

    @Test
    fun aBuildRunsToReady() {
        AuthManager.loginAsTestUser()
        Stubs.setBuildMillis(0)
        val session = runBlocking { CloudSessionStore.startBuild("A page about owls", "Owls", SiteModel.DEFAULT) }
        assertTrue(CloudSessionStore.site(session.id)!!.isRunning)
        // Moves the main looper's clock 20 s on, so work that the store scheduled there can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { CloudSessionStore.site(session.id)!!.isReady }
        val site = CloudSessionStore.site(session.id)!!
        assertEquals("Your page is live at ${site.url}", site.messages.last().content)
        assertTrue(CloudSessionStore.cachedHtml(session.id)!!.contains("<h1>Owls</h1>"))

        // Switching to this device and forcing a refresh lists the built site's session under its
        // title.
        SessionStore.switchEntry(ServerEntry.thisDevice)
        runBlocking { SessionStore.refresh(force = true) }
        assertEquals("Owls", SessionStore.sessions.value.first { it.id == session.id }.title)
    }
}
