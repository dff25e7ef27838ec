package stubs

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the build service CloudAgentClient talks to (AppEnvironment.CURSOR_PROXY_URL):
 * sites created from a title, a prompt and images, follow-ups, status, cancel, delete, the daily
 * quota and generated icons (small PNGs). Requests carry a bearer token minted on the hub
 * (`/api/proxy-auth/mint`). A build runs for [buildMillis] and is then ready, with an HTML page
 * made from its title, prompt and follow-ups, served publicly at the site's url.
 */
internal class BuildService : Dispatcher() {

    val server = MockWebServer()
    val baseUrl: String get() = server.base()

    init {
        server.dispatcher = this
    }

    /** Minted tokens and the user each was minted for; kept across resets, as the app caches its token. */
    private val tokens = ConcurrentHashMap<String, String>()

    @Volatile var buildMillis = 1_000L
    private val dailyLimit = 20
    private val sites = mutableListOf<Site>()
    private val requests = ArrayDeque<String>()

    private class Turn(val role: String, val content: String, val at: Long)

    private class Site(val agentId: String, val owner: String, val title: String, val prompt: String, val model: String?, val createdAt: Long) {
        var status = "running"
        var readyAt = 0L
        var updatedAt = createdAt
        var images = 0
        val messages = mutableListOf<Turn>()
    }

    fun mint(userId: String): String = ("proxy-" + UUID.randomUUID()).also { tokens[it] = userId }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        synchronized(this) { route(request) }
    } catch (e: Throwable) {
        error(500, e.toString())
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val s = url.pathSegments.filter { it.isNotEmpty() }
        val m = request.method.orEmpty()
        requests.addLast("$m ${url.encodedPath}")
        if (requests.size > 500) requests.removeFirst()
        // The public page of a site needs no token.
        if (s.size == 2 && s[0] == "s") {
            val site = sites.firstOrNull { it.agentId == s[1] }?.also(this@BuildService::settle)?.takeIf { it.status == "ready" }
                ?: return MockResponse().setResponseCode(404).setBody("No page here yet.")
            return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page(site))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val owner = tokens[token] ?: return error(401, "The token is not valid.")
        val body = parseObject(request.body.clone().readUtf8())
        if (s.firstOrNull() != "v1") return error(404, "No such path: ${url.encodedPath}")
        val r = s.drop(1)
        val site = if (r.size >= 2 && r[0] == "sites" && r[1] != "quota") {
            sites.firstOrNull { it.agentId == r[1] && it.owner == owner }?.also(this@BuildService::settle) ?: return error(404, "No site ${r[1]}.")
        } else null
        return when {
            r == listOf("sites") && m == "GET" ->
                ok(buildJsonObject { put("sites", JsonArray(sites.filter { it.owner == owner }.onEach(this@BuildService::settle).sortedByDescending { it.createdAt }.map { json(it) })) })
            r == listOf("sites") && m == "POST" -> {
                if (usedToday(owner) >= dailyLimit) return error(429, "You have used today's $dailyLimit builds.")
                val prompt = body.str("prompt").orEmpty()
                val created = Site("site-" + UUID.randomUUID().toString().take(8), owner,
                    body.str("title").orEmpty().ifBlank { prompt.take(60) }, prompt, body.str("model"), now())
                created.images = body.array("images").size
                created.messages += Turn("user", prompt, created.createdAt)
                created.readyAt = now() + buildMillis
                sites += created
                ok(buildJsonObject { put("agentId", created.agentId); put("url", url(created)); put("status", created.status) })
            }
            r == listOf("sites", "quota") -> {
                val used = usedToday(owner)
                ok(buildJsonObject { put("used", used); put("limit", dailyLimit); put("remaining", (dailyLimit - used).coerceAtLeast(0)) })
            }
            r.size == 2 && m == "GET" -> ok(buildJsonObject { put("site", json(site!!, withHtml = true)) })
            r.size == 2 && m == "DELETE" -> { sites.remove(site); ok() }
            r.size == 3 && r[2] == "status" -> ok(buildJsonObject {
                put("status", site!!.status)
                if (site.status == "ready") put("html", page(site))
            })
            r.size == 3 && r[2] == "followup" && m == "POST" -> {
                if (usedToday(owner) >= dailyLimit) return error(429, "You have used today's $dailyLimit builds.")
                site!!.messages += Turn("user", body.str("prompt").orEmpty(), now())
                site.images += body.array("images").size
                site.status = "running"
                site.readyAt = now() + buildMillis
                site.updatedAt = now()
                ok(buildJsonObject { put("agentId", site.agentId); put("status", site.status) })
            }
            r.size == 3 && r[2] == "cancel" && m == "POST" -> {
                if (site!!.status == "running") {
                    site.status = "failed"
                    site.updatedAt = now()
                    site.messages += Turn("assistant", "The build was stopped before it finished.", now())
                }
                ok(buildJsonObject { put("status", site.status) })
            }
            r == listOf("icons") && m == "POST" -> ok(buildJsonObject {
                put("image", Base64.getEncoder().encodeToString(icon(body.str("title").orEmpty(), body.str("type").orEmpty(), body.int("variant") ?: 0)))
                put("mimeType", "image/png")
            })
            else -> error(404, "No such path: ${url.encodedPath}")
        }
    }

    /** A running build whose time has come is ready, with a line saying what was built. */
    private fun settle(site: Site) {
        if (site.status != "running" || now() < site.readyAt) return
        site.status = "ready"
        site.updatedAt = now()
        val asks = site.messages.count { it.role == "user" }
        site.messages += Turn("assistant", "Built \"${site.title}\" from ${if (asks == 1) "your prompt" else "$asks requests"}: ${page(site).length} bytes of HTML.", now())
    }

    private fun usedToday(owner: String): Int {
        val dayStart = now() - now() % 86_400_000L
        return sites.filter { it.owner == owner }.sumOf { site -> site.messages.count { it.role == "user" && it.at >= dayStart } }
    }

    private fun url(site: Site) = "$baseUrl/s/${site.agentId}/"

    private fun page(site: Site): String {
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val asks = site.messages.filter { it.role == "user" }.map { it.content }
        return buildString {
            append("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>${esc(site.title)}</title></head>\n<body>\n")
            append("<h1>${esc(site.title)}</h1>\n")
            asks.forEach { append("<p>${esc(it)}</p>\n") }
            append("</body></html>\n")
        }
    }

    private fun json(site: Site, withHtml: Boolean = false): JsonObject = buildJsonObject {
        put("agentId", site.agentId)
        put("title", site.title)
        put("prompt", site.prompt)
        put("status", site.status)
        site.model?.let { put("model", it) }
        if (site.status == "ready") {
            put("sizeBytes", page(site).toByteArray().size)
            if (withHtml) put("html", page(site))
        }
        put("createdAt", iso(site.createdAt))
        put("updatedAt", iso(site.updatedAt))
        put("url", url(site))
        putJsonArray("messages") {
            site.messages.forEach { t -> add(buildJsonObject { put("role", t.role); put("content", t.content); put("at", iso(t.at)) }) }
        }
    }

    /** A 64×64 icon: a colour from the title and type, a pattern from the variant. */
    private fun icon(title: String, type: String, variant: Int): ByteArray {
        val colour = ("$title|$type".hashCode() and 0x7f7f7f) or 0x303030
        return png(64, 64) { x, y ->
            val on = when (variant % 4) {
                0 -> (x - 32) * (x - 32) + (y - 32) * (y - 32) < 400
                1 -> (x / 16 + y / 16) % 2 == 0
                2 -> x in 16..47 && y in 16..47
                else -> y > x
            }
            if (on) colour else 0xf4f4f8
        }
    }

    fun state(): JsonObject = synchronized(this) {
        buildJsonObject {
            sites.forEach(this@BuildService::settle)
            put("sites", JsonArray(sites.map { JsonObject(json(it) + ("owner" to JsonPrimitive(it.owner))) }))
            put("tokens", tokens.size)
            put("buildMillis", buildMillis)
            put("requests", JsonArray(requests.map { JsonPrimitive(it) }))
        }
    }

    fun reset() {
        synchronized(this) {
            sites.clear()
            requests.clear()
            buildMillis = 1_000
        }
    }
}
