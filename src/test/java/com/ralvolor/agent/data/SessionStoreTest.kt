/*
 * Exercises SessionStore against the Stubs hub, after signing in and loading the cluster's nodes
 * as entries. The tests cover switching the active computer and refreshing its list, and gathering
 * sessions from every computer tagged with their entry. Realtime pushes are shown to add, update
 * and remove sessions. Renaming a session on the computer that holds it is checked, as is creating
 * and deleting a session's automation, with the hub's recorded state inspected wherever a change
 * has to reach it.
 */
package com.ralvolor.agent.data

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.Stubs

class SessionStoreTest : DataTest() {
    /**
     * Throws if no entry has that node id, so a test fails early when the node list lacks it.
     */
    private fun entry(nodeId: String) = SessionStore.entries.value.first { it.nodeId == nodeId }
    /**
     * User ids of the hub's realtime connections, with null where a connection carries no userId.
     */
    private fun realtimeUsers() = Stubs.hubState()["realtime"]!!.jsonArray.map { it.jsonObject["userId"]?.jsonPrimitive?.content }
    private fun titles() = SessionStore.sessions.value.map { it.title }
    /**
     * Pairs each session from other computers with its node id, leaving out this device's own
     * sessions.
     */
    private fun tagged() = SessionStore.allSessions.value.filterNot { it.entry.isThisDevice }.map { it.entry.nodeId to it.session.title }

    @Before
    fun signedInWithComputers() {
        AuthManager.loginAsTestUser()
        // Every test starts from the nodes the hub reports, turned into entries, so entry can find
        // studio-mac and travel-laptop.
        SessionStore.applyNodes(runBlocking { ClusterClient.fetchClusterNodes() })
    }

    @Test
    fun switchingComputersShowsAndRefreshesTheirSessions() {
        SessionStore.switchEntry(entry("studio-mac"))
        waitFor { titles() == listOf("Write the release notes for version 1.4.2", "Fix the redirect loop on the staging sign-in page") }
        Stubs.addSession("studio-mac", "Tidy the logs")
        runBlocking { SessionStore.refresh() }
        // The newly added session comes first after a refresh.
        assertEquals("Tidy the logs", titles().first())
        // Applying the same nodes again keeps studio-mac as the active entry.
        SessionStore.applyNodes(runBlocking { ClusterClient.fetchClusterNodes() })
        assertEquals("node-studio-mac", SessionStore.activeEntry.value.id)

        SessionStore.switchEntry(entry("travel-laptop"))
        waitFor { titles() == listOf("Summarise today's failing tests") }
    }

    @Test
    fun refreshAllGathersEveryComputer() {
        // refreshAll fetches from every computer; the expected order is travel-laptop's session
        // first, then studio-mac's two.
        runBlocking { SessionStore.refreshAll() }
        assertEquals(
            listOf(
                "travel-laptop" to "Summarise today's failing tests",
                "studio-mac" to "Write the release notes for version 1.4.2",
                "studio-mac" to "Fix the redirect loop on the staging sign-in page",
            ),
            tagged(),
        )
    }

    @Test
    fun realtimeUpdatesAndRemovals() {
        SessionStore.switchEntry(entry("studio-mac"))
        waitFor { titles().size == 2 }
        // Connecting as the app's start does, with the user already signed in, authenticates the channel.
        HubRealtimeService.connect()
        // Exactly one connection, authenticated as the test user.
        waitFor { realtimeUsers() == listOf("android-test-user") }
        // Reconnecting at once: the old socket's late close opens no second socket.
        HubRealtimeService.disconnect()
        HubRealtimeService.connect()
        // About thirty 100 ms steps on the main looper give the old socket's close time to arrive
        // before the connections are checked again.
        repeat(30) { advance(); Thread.sleep(10) }
        waitFor { realtimeUsers() == listOf("android-test-user") }
        val id = Stubs.addSession("studio-mac", "Plan the launch", running = true)["id"]!!.jsonPrimitive.content
        // A session added as running reaches the top of the list as active without any refresh
        // call.
        waitFor { SessionStore.sessions.value.firstOrNull()?.let { it.id == id && it.isActive } == true }
        // The reply to the prompt then arrives as the session's last message.
        waitFor { SessionStore.sessions.value.first().messages.lastOrNull()?.content == Stubs.replyTo("Plan the launch") }
        assertTrue(SessionStore.allSessions.value.any { it.session.id == id && it.entry.nodeId == "studio-mac" })

        runBlocking { ClusterClient.archiveSession(id, entry("studio-mac")) }
        // Archiving on the computer is followed by the session leaving both the entry's list and
        // allSessions without a refresh.
        waitFor { SessionStore.sessions.value.none { it.id == id } }
        assertTrue(SessionStore.allSessions.value.none { it.session.id == id })
    }

    @Test
    fun renameOnTheSessionsComputer() {
        runBlocking { SessionStore.refreshAll() }
        val id = SessionStore.allSessions.value.first { it.entry.nodeId == "travel-laptop" }.session.id
        // rename returns the renamed session, updates the tagged list and is stored on the hub
        // under travel-laptop.
        assertEquals("Failing tests", runBlocking { SessionStore.rename(id, "Failing tests") }?.title)
        assertEquals("travel-laptop" to "Failing tests", tagged().first())
        val stored = Stubs.hubState()["sessions"]!!.jsonObject["travel-laptop"]!!.jsonArray.first().jsonObject
        assertEquals("Failing tests", stored["title"]!!.jsonPrimitive.content)
        // An unknown id gives null.
        assertNull(runBlocking { SessionStore.rename("ses-404", "Nothing") })
    }

    @Test
    fun automationStartsAndStops() {
        runBlocking { SessionStore.refreshAll() }
        val id = SessionStore.allSessions.value.first { it.entry.nodeId == "studio-mac" }.session.id
        // Sets up an automation that runs every 6 hours for at most 4 runs; true means it was set.
        assertTrue(runBlocking { SessionStore.setAutomation(id, "Studio Mac", null, "Ship the notes", AutomationCadence.HOUR6, 4) })
        val automation = SessionStore.automations.value.getValue(id)
        // The 6-hour cadence is stored as an hourly RRULE with interval 6, and GOAL_COMPLETE is
        // the completion marker.
        assertEquals(listOf("FREQ=HOURLY;INTERVAL=6", "GOAL_COMPLETE", "4"), listOf(automation.rrule, automation.completionMarker, "${automation.maxRuns}"))
        // The goal text is written into the automation's prompt.
        assertTrue(automation.prompt.contains("Goal: Ship the notes"))
        // A full refresh loads the same automation back from the hub, keyed by session id.
        runBlocking { SessionStore.refreshAll() }
        assertEquals(automation.id, SessionStore.automations.value[id]?.id)

        // Deleting empties the local map and the hub's automation list for studio-mac.
        assertTrue(runBlocking { SessionStore.deleteAutomation(id, automation) })
        assertEquals(emptyMap<String, Automation>(), SessionStore.automations.value)
        assertEquals(0, Stubs.hubState()["automations"]!!.jsonObject["studio-mac"]!!.jsonArray.size)
    }
}
