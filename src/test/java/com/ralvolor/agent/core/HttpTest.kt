/*
 * Checks that Http.obj turns an error status from the hub into an HttpError that carries the
 * status and a message prefixed with the caller's label.
 */
package com.ralvolor.agent.core

import com.ralvolor.agent.data.DataTest
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.Stubs

class HttpTest : DataTest() {
    @Test
    fun anErrorStatusBecomesHttpError() {
        // Built without clusterHeaders, so the hub answers 401.
        val noKey = Request.Builder().url("${AppEnvironment.CLUSTER_HUB_URL}/api/cluster/nodes").build()
        val unauthorised = assertThrows(HttpError::class.java) { runBlocking { Http.obj(noKey, "Load computers", retry = true) } }
        assertEquals(401, unauthorised.status)
        assertEquals("Load computers: HTTP 401", unauthorised.message)
        // Carries the cluster headers but targets a node proxy path that the hub answers with 502.
        val offline = Request.Builder().url("${AppEnvironment.CLUSTER_HUB_URL}/api/proxy/build-box/api/sessions").clusterHeaders().build()
        val down = assertThrows(HttpError::class.java) { runBlocking { Http.obj(offline, "Load sessions", retry = true) } }
        assertEquals(502, down.status)
        // With retry = true, the 401 path was requested once and the 502 path twice, so only the
        // bad-gateway answer is retried.
        assertEquals(listOf(1, 2), listOf("/api/cluster/nodes", "/api/proxy/build-box").map { Stubs.received(it).size })
    }
}
