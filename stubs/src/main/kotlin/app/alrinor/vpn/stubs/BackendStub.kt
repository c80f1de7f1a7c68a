/*
 * Stand-in for the AlriNor backend API, the one server the client reaches at ALRINOR_API_BASE_URL.
 * The real backend can't be had here, so this one does its work itself, from in-memory state, on
 * 127.0.0.1 only: accounts, devices and tokens (Accounts.kt), VPN sessions and node configs (Vpn.kt),
 * plans, quotes, trial and referrals (Billing.kt), the update manifest and uploads (AppFiles.kt).
 * The outside services it would call are plain stand-ins, each in its own file: the mail service
 * (Mail.kt), payments (Payments.kt), the Telegram bot (TelegramBot.kt), Google and Yandex (OAuth.kt).
 * Used by runs and tests only, never by the program's main code.
 */
package app.alrinor.vpn.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** `--port N` (default 8787), `--data DIR` (uploads, packages, log), `--update CODE:NAME` (the version offered). */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    require(opts.keys.all { it in setOf("port", "data", "update") }) { "usage: --port N --data DIR --update CODE:NAME" }
    val data = File(opts["data"] ?: File(System.getProperty("java.io.tmpdir"), "alrinor-backend-stub").path)
    val stub = start(opts["port"]?.toInt() ?: 8787, data, opts["update"] ?: DEFAULT_UPDATE)
    stub.log("listening; point the program at it with ALRINOR_API_BASE_URL=${stub.baseUrl}/ (data in ${stub.dataDir.absolutePath})")
}

/** Starts a stub on 127.0.0.1; port 0 picks a free one ([BackendStub.port] tells which). */
fun start(port: Int = 0, dataDir: File = Files.createTempDirectory("alrinor-stub").toFile(), update: String = DEFAULT_UPDATE) =
    BackendStub(port, dataDir, update)

const val DEFAULT_UPDATE = "94:1.7.25"

class Fail(val code: Int, val error: String) : Exception(error)

class Reply(val code: Int, val body: Any? = null, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun ok(body: Any?) = Reply(200, body)
val noContent get() = Reply(204)
fun page(text: String) = Reply(200, "<!doctype html><meta charset=utf-8><title>AlriNor stub</title><body style='font-family:sans-serif'>$text</body>", "text/html; charset=utf-8")

/** One request: method, query, raw body and its JSON (or form) fields. */
class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val headers: Headers = ex.requestHeaders
    val query: Map<String, String> = form(ex.requestURI.rawQuery.orEmpty())
    val raw: ByteArray = ex.requestBody.readBytes()
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrElse { throw Fail(400, "invalid_json") }
    }
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun int(key: String): Int? = str(key)?.toIntOrNull()
    fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "missing_$key")
    fun deviceId(): String = str("device_id") ?: headers.getFirst("X-Device-Id") ?: "unknown"
}

fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

fun j(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

val rnd = SecureRandom()
fun randomBytes(n: Int) = ByteArray(n).also(rnd::nextBytes)
fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
fun token(prefix: String) = prefix + "_" + b64url(randomBytes(24))
fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
fun round2(v: Double) = Math.round(v * 100) / 100.0
fun upperCode(n: Int) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")

class BackendStub(requestedPort: Int, val dataDir: File, update: String) {
    class Route(val method: String, val path: Regex, val handler: (Call, List<String>) -> Reply)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
    val port: Int get() = server.address.port
    /** No trailing slash; the program's ALRINOR_API_BASE_URL is this plus "/". */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    val routes = ArrayList<Route>()
    val updateCode = update.substringBefore(':').toInt()
    val updateName = update.substringAfter(':', update)
    private var clockOffset = 0L
    fun now() = System.currentTimeMillis() + clockOffset

    // In-memory state; every request runs under this object's lock.
    val users = LinkedHashMap<String, User>()
    val deviceUsers = HashMap<String, String>()
    val devices = LinkedHashMap<String, Device>()
    val tokens = ArrayList<TokenPair>()
    val otps = ArrayList<Otp>()
    val mails = ArrayList<Mail>()
    val sessions = LinkedHashMap<String, VpnSession>()
    val checkouts = LinkedHashMap<String, Checkout>()
    val telegramLogins = LinkedHashMap<String, TelegramLogin>()
    val oauthCodes = LinkedHashMap<String, OAuthCode>()
    val manifestOverrides = LinkedHashMap<String, JsonElement>()
    val nodes = defaultNodes()
    val oauthSecret = randomBytes(32)
    var addressCounter = 0

    init {
        dataDir.mkdirs()
        accountRoutes(); mailRoutes(); oauthRoutes(); telegramRoutes(); vpnRoutes(); billingRoutes(); paymentRoutes(); appRoutes()
        route("POST", "stub/expire-tokens") { c, _ -> expireAccessTokens(c.query["user"]); ok(j("ok" to true)) }
        route("POST", "stub/clock") { c, _ -> advanceClock(c.query["advance"]?.toLongOrNull() ?: throw Fail(400, "missing_advance")); ok(j("now" to iso(now()))) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    fun route(method: String, path: String, handler: (Call, List<String>) -> Reply) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), handler)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = Call(ex)
            val path = ex.requestURI.path.trim('/')
            val matches = routes.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
            val (route, params) = matches.firstOrNull { it.first.method == call.method }
                ?: throw Fail(if (matches.isEmpty()) 404 else 405, if (matches.isEmpty()) "not_found" else "method_not_allowed")
            synchronized(this) { route.handler(call, params) }
        } catch (f: Fail) {
            Reply(f.code, j("error" to f.error))
        } catch (e: Exception) {
            log("error on ${ex.requestURI}: $e")
            Reply(500, j("error" to "internal"))
        }
        log("${ex.requestMethod} ${ex.requestURI.path} -> ${reply.code}")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = when (val b = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            else -> b.toString().toByteArray()
        }
        if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    fun log(message: String) {
        val line = "${Instant.now()} [backend-stub] $message"
        println(line)
        synchronized(dataDir) { runCatching { File(dataDir, "stub.log").appendText(line + "\n") } }
    }

    // ---- hooks for tests (the same ones runs reach under /stub/...) ----

    fun stop() = server.stop(0)

    /** The last one-time code mailed to [email], or null. */
    fun lastCode(email: String): String? = synchronized(this) { mails.lastOrNull { it.to == email.trim().lowercase() }?.code }

    /** Ends the access tokens of [userId] (all users when null); the refresh tokens stay good. */
    fun expireAccessTokens(userId: String? = null) = synchronized(this) {
        tokens.filter { userId == null || it.userId == userId }.forEach { it.accessExpires = now() }
    }

    /** Moves the stub's clock on, so that codes, tokens, sessions and subscriptions expire. */
    fun advanceClock(seconds: Long) = synchronized(this) { clockOffset += seconds * 1000 }

    /** Confirms a pending Telegram login, as the user pressing Start in the bot would. */
    fun confirmTelegram(nonce: String, telegramUserId: String = DEFAULT_TELEGRAM_USER): Boolean =
        synchronized(this) { confirmTelegramLogin(nonce, telegramUserId) }
}
