package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the live voice model's WebSocket (GeminiLiveClient.ENDPOINT, opened with
 * `?key=`). The setup message gets `setupComplete`. Each user turn (a text turn from the app, or
 * speech played by a test through [userSays], which first comes back as the user's transcript)
 * gets the model's transcript, a little 24 kHz PCM audio and `turnComplete`. A turn that names one
 * of the tools the setup declared gets a `toolCall` for it instead, with the JSON object that
 * follows the name (if any) as its args; the `toolResponse` is acknowledged with a spoken turn
 * that repeats the result.
 */
internal class LiveVoice : Dispatcher() {

    val server = MockWebServer()
    val endpoint: String get() = "ws://127.0.0.1:${server.port}/ws/live"

    init {
        server.dispatcher = this
    }

    /** Open calls and the tool names each declared in its setup. */
    private val calls = ConcurrentHashMap<WebSocket, List<String>>()
    private val received = mutableListOf<JsonObject>()
    private val sent = mutableListOf<JsonObject>()
    private var audioBytes = 0L
    private var callIds = 0

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.queryParameter("key").isNullOrBlank()) return error(401, "An API key is required.")
        return MockResponse().withWebSocketUpgrade(Listener())
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { calls[webSocket] = emptyList() }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@LiveVoice) { handle(webSocket, text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            calls.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { calls.remove(webSocket) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { calls.remove(webSocket) }
    }

    private fun handle(socket: WebSocket, text: String) {
        val message = parseObject(text)
        message["realtimeInput"]?.let {
            // Microphone audio is counted, not recorded.
            audioBytes += (it as? JsonObject)?.get("audio")?.let { a -> (a as? JsonObject)?.str("data")?.length?.times(3)?.div(4) } ?: 0
            return
        }
        received += message
        (message["setup"] as? JsonObject)?.let { setup ->
            calls[socket] = setup.array("tools").flatMap { (it as? JsonObject)?.array("functionDeclarations").orEmpty() }
                .mapNotNull { (it as? JsonObject)?.str("name") }
            send(socket, buildJsonObject { putJsonObject("setupComplete") {} })
        }
        (message["clientContent"] as? JsonObject)?.let { content ->
            val said = content.array("turns").flatMap { (it as? JsonObject)?.array("parts").orEmpty() }
                .mapNotNull { (it as? JsonObject)?.str("text") }.joinToString("\n")
            turn(socket, said)
        }
        (message["toolResponse"] as? JsonObject)?.let { response ->
            val results = response.array("functionResponses").mapNotNull { it as? JsonObject }.map {
                "${it.str("name")}: ${(it["response"] as? JsonObject)?.str("result").orEmpty().take(160)}"
            }
            speak(socket, "Done. " + results.joinToString(" "))
        }
    }

    /** A user turn: a toolCall when it names a declared tool, else a spoken reply. */
    private fun turn(socket: WebSocket, said: String) {
        val tool = calls[socket].orEmpty().firstOrNull { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(said) }
        if (tool == null) {
            speak(socket, replyTo(said))
            return
        }
        val after = said.substringAfter(tool)
        val args = after.indexOf('{').takeIf { it >= 0 }?.let { start ->
            runCatching { Json.parseToJsonElement(after.substring(start, after.lastIndexOf('}') + 1)).jsonObject }.getOrNull()
        } ?: JsonObject(emptyMap())
        send(socket, buildJsonObject {
            putJsonObject("toolCall") {
                putJsonArray("functionCalls") {
                    add(buildJsonObject { put("id", "call-${++callIds}"); put("name", tool); put("args", args) })
                }
            }
        })
    }

    /** The model's turn: its transcript, a short tone as audio, then turnComplete. */
    private fun speak(socket: WebSocket, text: String) {
        send(socket, buildJsonObject { putJsonObject("serverContent") { putJsonObject("outputTranscription") { put("text", text) } } })
        val audio = Base64.getEncoder().encodeToString(pcmTone(24_000, 200, 440.0))
        send(socket, buildJsonObject {
            putJsonObject("serverContent") {
                putJsonObject("modelTurn") {
                    putJsonArray("parts") {
                        add(buildJsonObject { putJsonObject("inlineData") { put("mimeType", "audio/pcm;rate=24000"); put("data", audio) } })
                    }
                }
            }
        })
        send(socket, buildJsonObject { putJsonObject("serverContent") { put("turnComplete", true) } })
    }

    private fun send(socket: WebSocket, message: JsonObject) {
        sent += message
        socket.send(message.toString())
    }

    /** The caller says [text] on every open call: their transcript comes back, then the model's turn. */
    fun userSays(text: String) = synchronized(this) {
        calls.keys.forEach { socket ->
            send(socket, buildJsonObject { putJsonObject("serverContent") { putJsonObject("inputTranscription") { put("text", text) } } })
            turn(socket, text)
        }
    }

    fun state(): JsonObject = synchronized(this) {
        buildJsonObject {
            put("openCalls", calls.size)
            put("declaredTools", JsonArray(calls.values.flatten().distinct().map { JsonPrimitive(it) }))
            put("received", JsonArray(received.toList()))
            // Audio payloads are left out of what was sent; the rest is kept as it went.
            put("sent", JsonArray(sent.filter { it.toString().length < 4_000 }))
            put("audioBytesReceived", audioBytes)
        }
    }

    fun reset() {
        synchronized(this) {
            received.clear()
            sent.clear()
            audioBytes = 0
            callIds = 0
        }
    }
}
