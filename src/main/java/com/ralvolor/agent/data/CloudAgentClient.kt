package com.ralvolor.agent.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.ralvolor.agent.core.AppEnvironment
import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.HttpError
import com.ralvolor.agent.core.Prefs
import com.ralvolor.agent.core.clusterHeaders
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/**
 * Talks to the shared build service: create, follow-up, status and
 * delete calls for the signed-in account's sites.
 */
object CloudAgentClient {

    class ClientError(val kind: Kind, message: String) : Exception(message) {
        enum class Kind { NOT_SIGNED_IN, HTTP, MALFORMED, BUILD_FAILED, TIMED_OUT }
    }

    const val PROXY_TOKEN_KEY = "cursor_proxy_token_v2"

    /** How long [waitForPage] keeps polling before it gives up with TIMED_OUT: 90 minutes. */
    const val BUILD_CEILING_MS: Long = 90L * 60 * 1000

    /** Daily request allowance asked for when minting a proxy token. */
    private const val DAILY_REQUEST_LIMIT = 5000

    /**
     * A proxy token, minted once against the signed-in cluster account and
     * cached in prefs. It is minted for the user with service "*", not for
     * a single site.
     */
    private suspend fun proxyToken(): String {
        // A cached token is returned without any network call; send clears it only on a 401.
        Prefs.stringOrNull(PROXY_TOKEN_KEY)?.let { return it }

        val userId = AuthManager.clusterUserId
        // The sign-in check comes before any request, so a signed-out device never calls the mint
        // endpoint.
        if (userId.isEmpty()) {
            throw ClientError(ClientError.Kind.NOT_SIGNED_IN, "Sign in to build on this device.")
        }

        val body = buildJsonObject {
            put("userId", userId)
            put("service", "*")
            put("label", "iMake Android (Game Factory)")
            put("dailyLimit", DAILY_REQUEST_LIMIT)
        }
        val request = Request.Builder()
            .url("${AppEnvironment.CLUSTER_HUB_URL}/api/proxy-auth/mint")
            .clusterHeaders()
            .post(Http.jsonBody(body.toString()))
            .build()
        val response = Http.obj(request, what = "Authorise build")
        val token = response["token"].asStringOrNull()
            ?: throw ClientError(ClientError.Kind.MALFORMED, "The build service returned no token.")

        // The token is stored only after it has been read from the response, so a malformed reply
        // leaves nothing cached.
        Prefs.put(PROXY_TOKEN_KEY, token)
        return token
    }

    private suspend fun send(path: String, method: String = "GET", body: JsonObject? = null): JsonObject {
        val builder = Request.Builder()
            .url("${AppEnvironment.CURSOR_PROXY_URL}$path")
            .header("Authorization", "Bearer ${proxyToken()}")
            .header("Accept", "application/json")

        // Any method other than GET or DELETE goes out as POST with a JSON body; a null body is
        // sent as an empty object, as cancel does.
        val request = when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.post(Http.jsonBody((body ?: buildJsonObject { }).toString()))
        }.build()

        return try {
            Http.obj(request, what = "Build service", retry = true)
        } catch (e: HttpError) {
            // A 401 means the stored token is no longer accepted. Drop it so the
            // next call mints a fresh one instead of failing the same way again.
            if (e.status == 401) Prefs.remove(PROXY_TOKEN_KEY)
            // The error is rethrown in every case; only a 401 also clears the cached token.
            throw e
        }
    }

    private fun escape(id: String) = Http.encode(id)

    suspend fun list(): List<CloudSite> {
        val body = send("/v1/sites")
        // A reply without a "sites" array gives an empty list rather than an error.
        val items = body["sites"]?.jsonArray ?: return emptyList()
        return items.mapNotNull { element ->
            // One malformed row should not empty the whole list.
            runCatching { CloudSite.from(element.jsonObject) }.getOrNull()
        }
    }

    suspend fun fetch(agentId: String): CloudSite {
        val body = send("/v1/sites/${escape(agentId)}")
        val site = body["site"]?.jsonObject
            ?: throw ClientError(ClientError.Kind.MALFORMED, "The server sent a response the app could not read.")
        return CloudSite.from(site)
    }

    /** Returns the agent id, plus the URL whenever the server had one to give. */
    suspend fun create(
        prompt: String,
        title: String,
        model: SiteModel,
        images: List<SiteImage> = emptyList(),
    ): Pair<String, String?> {
        val body = buildJsonObject {
            put("prompt", prompt)
            put("title", title)
            put("model", model.raw)
            if (images.isNotEmpty()) {
                put("images", buildJsonArray {
                    images.forEach { image ->
                        add(buildJsonObject {
                            put("data", image.base64)
                            put("mimeType", image.mimeType)
                        })
                    }
                })
            }
        }
        val response = send("/v1/sites", method = "POST", body)
        val agentId = response["agentId"].asStringOrNull()
            ?: throw ClientError(ClientError.Kind.MALFORMED, "The build service did not return an agent.")
        // The URL is null when the reply has no "url" string.
        return agentId to response["url"].asStringOrNull()
    }

    suspend fun followUp(agentId: String, prompt: String, images: List<SiteImage> = emptyList()) {
        val body = buildJsonObject {
            put("prompt", prompt)
            if (images.isNotEmpty()) {
                put("images", buildJsonArray {
                    images.forEach { image ->
                        add(buildJsonObject {
                            put("data", image.base64)
                            put("mimeType", image.mimeType)
                        })
                    }
                })
            }
        }
        send("/v1/sites/${escape(agentId)}/followup", method = "POST", body)
    }

    suspend fun delete(agentId: String) {
        send("/v1/sites/${escape(agentId)}", method = "DELETE")
    }

    /** Stop a build that is still running, rather than simply stop watching it. */
    suspend fun cancel(agentId: String) {
        send("/v1/sites/${escape(agentId)}/cancel", method = "POST")
    }

    suspend fun status(agentId: String): Pair<String, String?> {
        val body = send("/v1/sites/${escape(agentId)}/status")
        // A reply with no status reads as still running, not as failed.
        val status = body["status"].asStringOrNull() ?: "running"
        return status to body["html"].asStringOrNull()
    }

    /** The site's logo, generated by the build service and returned as base64. */
    suspend fun icon(title: String, type: String, variant: Int): Bitmap {
        val body = buildJsonObject {
            put("title", title)
            put("type", type)
            put("variant", variant)
        }
        val response = send("/v1/icons", method = "POST", body)
        val encoded = response["image"].asStringOrNull()
            ?: throw ClientError(ClientError.Kind.MALFORMED, "No icon came back.")
        // Android's Base64.decode throws IllegalArgumentException on bad input, which escapes as
        // is rather than as a ClientError.
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        // decodeByteArray returns null when the bytes are not an image it can read.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw ClientError(ClientError.Kind.MALFORMED, "The icon could not be read.")
    }

    /** Today's build quota. Returns (used, limit, remaining). */
    suspend fun quota(): Triple<Int, Int, Int> {
        val body = send("/v1/sites/quota")
        // Missing fields read as 0, so a missing limit is indistinguishable from a limit of 0.
        return Triple(
            body["used"].asIntOrNull() ?: 0,
            body["limit"].asIntOrNull() ?: 0,
            body["remaining"].asIntOrNull() ?: 0,
        )
    }

    /**
     * Wait for a build to land. Polls every 20 seconds during the first
     * minute, every 10 seconds until ten minutes have passed, then every
     * 30 seconds.
     *
     * The poll ends when the server reports the build ready or failed.
     * Once [BUILD_CEILING_MS] has passed it throws TIMED_OUT, which is
     * phrased as "not done yet" rather than "failed".
     */
    suspend fun waitForPage(
        agentId: String,
        onTick: (elapsedSeconds: Long) -> Unit = {},
    ): String {
        val startedAt = System.currentTimeMillis()

        while (true) {
            val elapsed = System.currentTimeMillis() - startedAt
            // The ceiling is checked before the wait, so the last request can go out up to one
            // interval past 90 minutes; the throw comes on the following pass.
            if (elapsed >= BUILD_CEILING_MS) {
                throw ClientError(
                    ClientError.Kind.TIMED_OUT,
                    "This build is taking longer than usual. It is still running, " +
                        "and the page will appear here when it lands.",
                )
            }

            // Elapsed is read before the wait, so polls land at about 20, 40 and 60 seconds, then
            // every 10 seconds up to 600 seconds, then every 30 seconds.
            val interval = when {
                elapsed < 60_000 -> 20_000L
                elapsed < 600_000 -> 10_000L
                else -> 30_000L
            }
            delay(interval)

            // The tick reports seconds since start including the wait just finished, and fires
            // before the status request, so it still fires when that request throws.
            onTick((System.currentTimeMillis() - startedAt) / 1000)
            val body = send("/v1/sites/${escape(agentId)}/status")

            // A missing status or any value other than "failed" or "ready" keeps the loop polling.
            when (body["status"].asStringOrNull()) {
                "failed" -> throw ClientError(
                    ClientError.Kind.BUILD_FAILED, "The build stopped before it produced a page.",
                )
                "ready" -> {
                    val html = body["html"].asStringOrNull()
                    // Ready, but the page may come a beat behind the status.
                    return if (!html.isNullOrEmpty()) html else fetch(agentId).html.orEmpty()
                }
            }
        }
    }
}
