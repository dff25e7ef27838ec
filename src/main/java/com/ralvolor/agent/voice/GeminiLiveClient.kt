/*
 * Runs a live two-way voice session over a WebSocket. connect opens the socket, and when it opens
 * the listener sends the setup payload built from Config. Each incoming text or binary frame is
 * parsed by events into zero or more Event values, which are passed to onEvent in order. The send
 * methods wrap microphone PCM, a text turn or tool results in JSON, and drop them while isOpen is
 * false. isOpen is shared between the caller and the socket callbacks, and both fail and
 * disconnect clear it first, so a disconnect is followed by no Closed event.
 */
package com.ralvolor.agent.voice

import android.util.Base64

import com.ralvolor.agent.core.Http
import com.ralvolor.agent.core.appJson

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Thin client over the Gemini Live API WebSocket (v1beta, BidiGenerateContent).
 * Raw PCM in, raw PCM out. Tool calls are surfaced as events for the caller
 * to execute.
 */
class GeminiLiveClient(
    private val config: Config,
    private val onEvent: (Event) -> Unit,
) {
    data class Config(
        val model: String,
        val voice: String,
        val languageCode: String,
        val systemInstruction: String,
        val tools: List<JsonObject>,
    )

    sealed interface Event {
        data object Ready : Event
        /**
         * Audio compares and hashes by byte content, because a data class comparing a ByteArray
         * field would otherwise compare array references.
         */
        data class Audio(val pcm: ByteArray) : Event {
            override fun equals(other: Any?): Boolean = other is Audio && other.pcm.contentEquals(pcm)

            override fun hashCode(): Int = pcm.contentHashCode()
        }
        data object Interrupted : Event
        data object TurnComplete : Event
        data class UserTranscript(val text: String) : Event
        data class AgentTranscript(val text: String) : Event
        data class ToolCalls(val calls: List<ToolCall>) : Event
        data object GoAway : Event
        data class Closed(val reason: String?) : Event
    }

    /**
     * id is null when the server omits it, and args falls back to an empty object when missing.
     */
    data class ToolCall(val id: String?, val name: String, val args: JsonObject)

    /**
     * Volatile because the caller writes it while OkHttp's listener thread reads it in fail.
     */
    @Volatile private var isOpen = false
    private var socket: WebSocket? = null

    fun connect() {
        val request = Request.Builder().url("$ENDPOINT?key=YOUR_API_KEY").build()
        // Marked open before the socket exists, so a failure the listener reports right away still
        // becomes a Closed event.
        isOpen = true
        socket = Http.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The setup message goes first on the socket, and events reports the server's
                // reply to it as Ready.
                webSocket.send(setupPayload(config).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                events(text).forEach(onEvent)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and parsed the same way as text frames.
                events(bytes.utf8()).forEach(onEvent)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail(t.message)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A blank close reason becomes null in the Closed event.
                fail(reason.ifBlank { null })
            }
        })
    }

    fun disconnect() {
        if (!isOpen) return
        isOpen = false
        // 1000 is the WebSocket normal-closure code. isOpen is already false here, so the onClosed
        // callback that follows emits no Closed event.
        socket?.close(1000, null)
        socket = null
    }

    fun sendAudio(pcm: ByteArray) {
        send(
            buildJsonObject {
                putJsonObject("realtimeInput") {
                    putJsonObject("audio") {
                        // NO_WRAP keeps line breaks out of the base64 text inside the JSON string.
                        put("data", Base64.encodeToString(pcm, Base64.NO_WRAP))
                        // The mime type declares SEND_RATE, so the caller's PCM must be sampled at
                        // that rate.
                        put("mimeType", "audio/pcm;rate=$SEND_RATE")
                    }
                }
            }
        )
    }

    /** Sends a complete user text turn over the live session. */
    fun sendText(text: String) {
        send(
            buildJsonObject {
                putJsonObject("clientContent") {
                    putJsonArray("turns") {
                        add(
                            buildJsonObject {
                                put("role", "user")
                                putJsonArray("parts") { add(buildJsonObject { put("text", text) }) }
                            }
                        )
                    }
                    // turnComplete true marks the user turn as finished, so the server can answer
                    // it at once.
                    put("turnComplete", true)
                }
            }
        )
    }

    /** [call id, tool name, result string] triples. */
    fun sendToolResponses(responses: List<Triple<String?, String, String>>) {
        send(
            buildJsonObject {
                putJsonObject("toolResponse") {
                    putJsonArray("functionResponses") {
                        responses.forEach { (id, name, result) ->
                            add(
                                buildJsonObject {
                                    put("name", name)
                                    putJsonObject("response") { put("result", result) }
                                    // The id is sent only when the matching call had one, echoing
                                    // ToolCall.id back.
                                    if (id != null) put("id", id)
                                }
                            )
                        }
                    }
                }
            }
        )
    }

    private fun send(payload: JsonObject) {
        // Payloads sent before connect or after close are dropped without any error.
        if (!isOpen) return
        socket?.send(payload.toString())
    }

    private fun fail(reason: String?) {
        // This guard ensures that a failure followed by a close, or a close after disconnect,
        // raises at most one Closed event.
        if (!isOpen) return
        isOpen = false
        onEvent(Event.Closed(reason))
    }

    companion object {
        /** Read at each connect, so a run can point the call at another server. */
        private val ENDPOINT: String
            get() = System.getProperty("imake.liveUrl") ?: "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage" +
                ".v1beta.GenerativeService.BidiGenerateContent"

        const val SEND_RATE = 16000
        const val RECEIVE_RATE = 24000

        fun setupPayload(config: Config): JsonObject = buildJsonObject {
            putJsonObject("setup") {
                // The "models/" prefix is added here, so Config.model holds the bare model name.
                put("model", "models/${config.model}")
                putJsonObject("generationConfig") {
                    // Only audio is requested back. The reply's words arrive through the output
                    // transcription enabled below.
                    putJsonArray("responseModalities") { add(JsonPrimitive("AUDIO")) }
                    putJsonObject("speechConfig") {
                        put("languageCode", config.languageCode)
                        putJsonObject("voiceConfig") {
                            putJsonObject("prebuiltVoiceConfig") { put("voiceName", config.voice) }
                        }
                    }
                }
                putJsonObject("systemInstruction") {
                    putJsonArray("parts") {
                        add(buildJsonObject { put("text", config.systemInstruction) })
                    }
                }
                putJsonArray("tools") {
                    add(
                        buildJsonObject {
                            // All tools go into one functionDeclarations array inside a single
                            // tools entry. An empty list still sends an empty array.
                            put("functionDeclarations", buildJsonArray { config.tools.forEach { add(it) } })
                        }
                    )
                }
                // These empty objects turn on transcription of user and agent speech, which events
                // maps to UserTranscript and AgentTranscript.
                putJsonObject("inputAudioTranscription") {}
                putJsonObject("outputAudioTranscription") {}
            }
        }

        /**
         * One message can yield several events, appended in a fixed order: Ready, Interrupted,
         * user transcript, agent transcript, one Audio per inline part, TurnComplete, ToolCalls,
         * GoAway. Text that does not parse as a JSON object gives an empty list. For example, a
         * serverContent with two audio parts and turnComplete true gives [Audio, Audio,
         * TurnComplete].
         */
        fun events(raw: String): List<Event> {
            val msg = kotlin.runCatching { appJson.parseToJsonElement(raw).jsonObject }
                .getOrNull() ?: return emptyList()
            val out = mutableListOf<Event>()
            if (msg.containsKey("setupComplete")) out += Event.Ready
            msg["serverContent"]?.jsonObject?.let { content ->
                if ((content["interrupted"] as? JsonPrimitive)?.content == "true") out += Event.Interrupted
                content["inputTranscription"]?.jsonObject?.get("text")?.let {
                    val t = (it as? JsonPrimitive)?.content.orEmpty()
                    if (t.isNotEmpty()) out += Event.UserTranscript(t)
                }
                content["outputTranscription"]?.jsonObject?.get("text")?.let {
                    val t = (it as? JsonPrimitive)?.content.orEmpty()
                    if (t.isNotEmpty()) out += Event.AgentTranscript(t)
                }
                content["modelTurn"]?.jsonObject?.get("parts")?.jsonArray?.forEach { part ->
                    val inline = part.jsonObject["inlineData"]?.jsonObject ?: return@forEach
                    val pcm = (inline["data"] as? JsonPrimitive)?.content ?: return@forEach
                    // Base64 that fails to decode is dropped for that part only, and the other
                    // parts are still handled.
                    kotlin.runCatching { Base64.decode(pcm, Base64.DEFAULT) }
                        .getOrNull()?.let { out += Event.Audio(it) }
                }
                if ((content["turnComplete"] as? JsonPrimitive)?.content == "true") out += Event.TurnComplete
            }
            msg["toolCall"]?.jsonObject?.get("functionCalls")?.jsonArray?.let { calls ->
                val parsed = calls.mapNotNull { call ->
                    val obj = call.jsonObject
                    // Calls without a name are dropped. If none remain, no ToolCalls event is
                    // added.
                    val name = (obj["name"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                    ToolCall(
                        id = (obj["id"] as? JsonPrimitive)?.content,
                        name = name,
                        args = obj["args"]?.jsonObject ?: JsonObject(emptyMap()),
                    )
                }
                if (parsed.isNotEmpty()) out += Event.ToolCalls(parsed)
            }
            // goAway is only reported as an event. This client does not close the socket itself
            // when it arrives.
            if (msg.containsKey("goAway")) out += Event.GoAway
            return out
        }
    }
}
