package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the speech service voice/TtsManager reads replies aloud with: a POST of JSON
 * `{transcript, voice: {mode, id}, output_format: {sample_rate}}` with the API key as a bearer
 * token (also taken from X-API-Key or `?key=`) answers raw 16-bit mono PCM, 60 ms of tone per
 * character of the text, pitched by the voice id.
 */
internal class SpeechService : Dispatcher() {

    val server = MockWebServer()
    val endpoint: String get() = "${server.base()}/tts/bytes"

    init {
        server.dispatcher = this
    }

    private val requests = mutableListOf<JsonObject>()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.getHeader("X-API-Key") ?: request.requestUrl?.queryParameter("key")
        if (key.isNullOrBlank()) return error(401, "An API key is required.")
        if (request.method != "POST") return error(405, "Speech is made with a POST.")
        val body = parseObject(request.body.clone().readUtf8())
        val text = body.str("transcript") ?: body.str("text") ?: return error(400, "No transcript to speak.")
        val voice = (body["voice"] as? JsonObject)?.str("id") ?: body.str("voice") ?: body.str("voice_id") ?: ""
        val rate = (body["output_format"] as? JsonObject)?.int("sample_rate") ?: body.int("sample_rate") ?: 24_000
        requests += buildJsonObject { put("text", text); put("voice", voice); put("sampleRate", rate); put("key", key) }
        val pcm = pcmTone(rate, (60 * text.length).coerceIn(60, 30_000), 180.0 + (voice.hashCode() and 0xff))
        bytes(pcm, "audio/pcm")
    }

    fun state(): JsonObject = synchronized(this) { buildJsonObject { put("requests", JsonArray(requests.toList())) } }

    fun reset() {
        synchronized(this) { requests.clear() }
    }
}
