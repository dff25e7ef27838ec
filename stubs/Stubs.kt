package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer

/**
 * Starts the stand-ins for every outside service on 127.0.0.1 and drives them from tests.
 *
 * The servers are started once per JVM. Robolectric may load this class in more than one class
 * loader, so the running set is found through system properties (which every class loader
 * shares), and tests reach its state through the hub's control path `POST <hub>/__stubs/<op>`,
 * never through objects of one class loader.
 *
 * Properties set by [start]: `imake.hubUrl` (cluster hub, REST and realtime WebSocket at "/"),
 * `imake.buildUrl` (build service), `imake.liveUrl` (live voice model WebSocket), `imake.ttsUrl`
 * (speech service) and `imake.stubs` (the hub URL, marking the set as running).
 */
object Stubs {
    const val HUB_URL = "imake.hubUrl"
    const val BUILD_URL = "imake.buildUrl"
    const val LIVE_URL = "imake.liveUrl"
    const val TTS_URL = "imake.ttsUrl"
    private const val RUNNING = "imake.stubs"

    /** The servers of this class loader, when it was the one that started them. */
    private var running: StandIns? = null

    private val client = OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build()

    /** Starts every stand-in unless a set already runs in this JVM, and sets the properties. */
    fun start() {
        // An interned literal is the same object for every class loader of the JVM.
        synchronized("imake.stubs.start".intern()) {
            if (System.getProperty(RUNNING) != null) return
            val set = StandIns()
            running = set
            System.setProperty(HUB_URL, set.hub.baseUrl)
            System.setProperty(BUILD_URL, set.build.baseUrl)
            System.setProperty(LIVE_URL, set.live.endpoint)
            System.setProperty(TTS_URL, set.speech.endpoint)
            System.setProperty(RUNNING, set.hub.baseUrl)
        }
    }

    val hubUrl: String get() = property(HUB_URL)
    val buildUrl: String get() = property(BUILD_URL)
    val liveUrl: String get() = property(LIVE_URL)
    val ttsUrl: String get() = property(TTS_URL)

    private fun property(name: String): String {
        start()
        return System.getProperty(name)
    }

    /**
     * Runs one control operation on the running set and returns its JSON result. The typed
     * helpers below cover the usual ones; see [StandIns.control] for all of them.
     */
    fun control(op: String, args: JsonObject = JsonObject(emptyMap())): JsonElement {
        val request = Request.Builder()
            .url("$hubUrl/__stubs/$op")
            .post(args.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "Stand-in control $op failed: ${response.code} $text" }
            return Json.parseToJsonElement(text)
        }
    }

    /** Back to the state right after start: seeded computers, sessions and the rest; no requests recorded. */
    fun reset() { control("reset") }

    /** What the hub holds and received: users, computers, sessions, archive, requests, logins… */
    fun hubState(): JsonObject = control("hub.state").jsonObject

    /** Requests the hub received, oldest first, each {method, path, body}; [pathContains] filters. */
    fun received(pathContains: String = ""): List<JsonObject> =
        hubState()["requests"]!!.jsonArray.map { it.jsonObject }
            .filter { it["path"].str().orEmpty().contains(pathContains) }

    /** Registers a computer (a ClusterNode; [fields] may add any of its health fields). */
    fun addComputer(id: String, name: String, platform: String = "macos", online: Boolean = true, fields: JsonObject = JsonObject(emptyMap())): JsonObject =
        control("hub.addComputer", JsonObject(fields + buildJsonObject {
            put("id", id); put("name", name); put("platform", platform); put("online", online)
        })).jsonObject

    /** Changes a computer's fields, e.g. `online` or `cpuUsage`. */
    fun setComputer(id: String, fields: JsonObject) {
        control("hub.setComputer", JsonObject(fields + ("id" to JsonPrimitive(id))))
    }

    fun removeComputer(id: String) { control("hub.removeComputer", buildJsonObject { put("id", id) }) }

    /**
     * Adds a session on [nodeId] whose first message is [prompt]. Finished a moment ago (with [reply],
     * else the usual one), or with [running] its reply streams like any other turn. Returns the session document.
     */
    fun addSession(nodeId: String, prompt: String, title: String = "", running: Boolean = false, reply: String? = null): JsonObject =
        control("hub.addSession", buildJsonObject {
            put("nodeId", nodeId); put("prompt", prompt); put("title", title); put("running", running); reply?.let { put("reply", it) }
        }).jsonObject

    /** How long a turn runs before its reply is complete (default 1200 ms). */
    fun setTurnMillis(ms: Long) { control("hub.turnMillis", buildJsonObject { put("ms", ms) }) }

    fun setClipboard(nodeId: String, text: String) {
        control("hub.setClipboard", buildJsonObject { put("nodeId", nodeId); put("text", text) })
    }

    /** Adds or updates a download by its "id" and tells realtime clients (download_changed). */
    fun putDownload(download: JsonObject) { control("hub.putDownload", download) }

    /** Sends [event] to every realtime client, e.g. {"type":"restart_countdown","countdownSeconds":5}. */
    fun broadcast(event: JsonObject) { control("hub.broadcast", event) }

    /** Sets the weekly limit and, for [userId], the turns used this week. */
    fun setEntitlement(weekLimit: Int, userId: String? = null, weekUsed: Int? = null) {
        control("hub.entitlement", buildJsonObject {
            put("weekLimit", weekLimit); userId?.let { put("userId", it) }; weekUsed?.let { put("weekUsed", it) }
        })
    }

    /** How long a site build runs before it is ready (default 1000 ms). */
    fun setBuildMillis(ms: Long) { control("build.buildMillis", buildJsonObject { put("ms", ms) }) }

    fun buildState(): JsonObject = control("build.state").jsonObject

    /** The caller speaks [text] on every open live voice call: a user transcript, then the model's turn. */
    fun userSays(text: String) { control("live.userSays", buildJsonObject { put("text", text) }) }

    fun liveState(): JsonObject = control("live.state").jsonObject

    fun speechState(): JsonObject = control("speech.state").jsonObject

    /** Plays the browser: GETs [url] (e.g. a sign-in loginUrl) and returns the page. */
    fun browse(url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string().orEmpty() }

    /** The reply the hub gives to a message, so tests know what to expect. */
    fun replyTo(text: String): String = stubs.replyTo(text)
}

/** The four stand-ins of one start, and the control operations on them. */
internal class StandIns {
    val build = BuildService()
    val live = LiveVoice()
    val speech = SpeechService()
    val hub = ClusterHub(build, ::control)

    /** MockWebServer logs every request at INFO; held here so the setting stays. */
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    init {
        val loopback = InetAddress.getByName("127.0.0.1")
        listOf(hub.server, build.server, live.server, speech.server).forEach { it.start(loopback, 0) }
        hub.reset()
    }

    fun control(op: String, args: JsonObject): JsonElement = when (op) {
        "reset" -> { hub.reset(); build.reset(); live.reset(); speech.reset(); JsonObject(emptyMap()) }
        "build.state" -> build.state()
        "build.buildMillis" -> { build.buildMillis = args.long("ms") ?: 1_000; JsonObject(emptyMap()) }
        "live.state" -> live.state()
        "live.userSays" -> { live.userSays(args.str("text").orEmpty()); JsonObject(emptyMap()) }
        "speech.state" -> speech.state()
        else -> hub.control(op, args)
    }
}

// ---- helpers shared by the stand-ins ----

internal fun MockWebServer.base(): String = "http://127.0.0.1:$port"

/** Timestamps as the app's Dates parses them. */
internal fun iso(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))

internal fun now(): Long = System.currentTimeMillis()

internal fun json(status: Int, body: JsonElement): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json")
    .setBody(body.toString())

internal fun ok(body: JsonElement = buildJsonObject { put("ok", true) }): MockResponse = json(200, body)

internal fun error(status: Int, message: String): MockResponse = json(status, buildJsonObject { put("error", message) })

internal fun bytes(data: ByteArray, type: String): MockResponse = MockResponse()
    .setHeader("Content-Type", type)
    .setBody(Buffer().write(data))

internal fun parseObject(text: String): JsonObject =
    runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))

internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
internal fun JsonObject.str(key: String): String? = this[key].str()
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.array(key: String): JsonArray = (this[key] as? JsonArray) ?: JsonArray(emptyList())

/**
 * The plain reply every stand-in model gives: the request's words played back with a count, so a
 * reply always follows from what was sent.
 */
internal fun replyTo(text: String): String {
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "I got an empty message."
    val head = words.take(12).joinToString(" ") + if (words.size > 12) " …" else ""
    return "You asked: \"$head\". That request has ${words.size} word${if (words.size == 1) "" else "s"}, and it is done."
}

/** A small RGB PNG whose pixels come from [pixel] (0xRRGGBB). */
internal fun png(width: Int, height: Int, pixel: (x: Int, y: Int) -> Int): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0)
        for (x in 0 until width) {
            val c = pixel(x, y)
            raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
        }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val packed = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk))
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    fun write(type: String, data: ByteArray) {
        out.write(int(data.size))
        val typed = type.toByteArray() + data
        out.write(typed)
        out.write(int(CRC32().apply { update(typed) }.value.toInt()))
    }
    write("IHDR", int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0))
    write("IDAT", packed.toByteArray())
    write("IEND", ByteArray(0))
    return out.toByteArray()
}

/** [millis] of a quiet sine tone as 16-bit little-endian mono PCM. */
internal fun pcmTone(sampleRate: Int, millis: Int, hz: Double): ByteArray {
    val samples = sampleRate * millis / 1000
    val out = ByteArray(samples * 2)
    for (i in 0 until samples) {
        val v = (sin(2 * PI * hz * i / sampleRate) * 2_000).toInt()
        out[2 * i] = v.toByte()
        out[2 * i + 1] = (v shr 8).toByte()
    }
    return out
}
