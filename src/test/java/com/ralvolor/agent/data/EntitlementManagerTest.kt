/*
 * Checks that EntitlementManager's weekly counts decide whether a turn may start. noteTurnConsumed
 * counts a turn locally at once, and a later sync with the hub replaces that local count.
 */
package com.ralvolor.agent.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Stubs

class EntitlementManagerTest : DataTest() {
    @Test
    fun turnsLeftGateTheNextTurn() {
        AuthManager.loginAsTestUser()
        val user = AuthManager.clusterUserId
        // A limit of 3 with 2 used leaves 1 turn, so a turn may start.
        Stubs.setEntitlement(weekLimit = 3, userId = user, weekUsed = 2)
        assertTrue(runBlocking { EntitlementManager.refreshAsync(user) })
        assertEquals(listOf(2, 1), listOf(EntitlementManager.weekUsed, EntitlementManager.weekRemaining))
        assertTrue(EntitlementManager.canStartTurn)

        // Counting the turn locally gives 3 used and 0 left, which blocks the next turn until the
        // hub's count comes back.
        EntitlementManager.noteTurnConsumed(user)
        assertEquals(listOf(3, 0), listOf(EntitlementManager.weekUsed, EntitlementManager.weekRemaining))
        assertFalse(EntitlementManager.canStartTurn)
        // The hub never counted that turn: the re-sync gives it back.
        waitFor { EntitlementManager.canStartTurn }
        assertEquals(2, EntitlementManager.weekUsed)
    }
}
