package com.ralvolor.agent.core

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * The app's JSON: unknown keys are ignored, malformed values fall back to their defaults,
 * defaults are sent and nulls are left out.
 */
val appJson: Json = Json {
  ignoreUnknownKeys = true
  coerceInputValues = true
  isLenient = true
  encodeDefaults = true
  explicitNulls = false
}

fun Request.Builder.clusterHeaders(apiKey: String = AppEnvironment.CLUSTER_API_KEY): Request.Builder {
  return header("Accept", "application/json")
    .header("X-API-Key", apiKey)
}

/**
 * One shared HTTP client. Every call runs on [Dispatchers.IO] and throws [HttpError] on a
 * non-2xx reply; `what` names the action in the error message.
 */
object Http {
  private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

  val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()

  /** Same pool, longer timeouts: AI endpoints and uploads answer slowly. */
  private val aiClient: OkHttpClient = client.newBuilder()
    .readTimeout(180, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .build()

  val json: Json get() = appJson

  fun jsonBody(body: String): RequestBody = body.toRequestBody(JSON_TYPE)

  /** Percent-encodes [value] for a query value or a path segment (space is %20). */
  fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

  suspend fun text(request: Request, what: String, aiEndpoint: Boolean = false): String =
    call(request, what, aiEndpoint) { it.string() }

  suspend fun bytes(request: Request, what: String, aiEndpoint: Boolean = false): ByteArray =
    call(request, what, aiEndpoint) { it.bytes() }

  /** The reply as a JSON object. With [retry], a failed connection or a 5xx is tried once more. */
  suspend fun obj(request: Request, what: String, retry: Boolean = false): JsonObject {
    val body = try {
      text(request, what)
    } catch (e: IOException) {
      if (!retry || (e is HttpError && e.status < 500)) throw e
      delay(1_000)
      text(request, what)
    }
    return appJson.parseToJsonElement(body).jsonObject
  }

  private suspend fun <T> call(
    request: Request,
    what: String,
    aiEndpoint: Boolean,
    read: (ResponseBody) -> T,
  ): T = withContext(Dispatchers.IO) {
    (if (aiEndpoint) aiClient else client).newCall(request).execute().use { response ->
      val body = response.body ?: throw IOException("$what: empty reply")
      if (!response.isSuccessful) {
        val snippet = runCatching { body.string().take(500) }.getOrDefault("")
        throw HttpError(response.code, snippet, "$what: HTTP ${response.code}")
      }
      read(body)
    }
  }
}
