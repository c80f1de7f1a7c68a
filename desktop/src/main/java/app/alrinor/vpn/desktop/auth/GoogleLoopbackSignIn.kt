package app.alrinor.vpn.desktop.auth

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Вход через Google для десктопа — OAuth 2.0 authorization code с PKCE и loopback-редиректом.
 *
 * Открываем системный браузер на страницу согласия Google, а для приёма ответа приложение
 * поднимает локальный HTTP-сервер на 127.0.0.1. Браузер перенаправляет туда с `code`, мы меняем
 * код на токены (с code verifier) на `oauth2.googleapis.com/token` и возвращаем `id_token`.
 */
internal class GoogleLoopbackSignIn(
    private val clientId: String,
    private val clientSecret: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
    /** Google's consent page and token endpoint; settings point them at a stand-in. */
    private val authorizeUrl: String = AUTHORIZE_URL,
    private val tokenUrl: String = TOKEN_URL,
) {
    /**
     * email is null whenever emailFrom cannot read a non-blank email claim from idToken.
     */
    data class Result(val idToken: String, val email: String?)

    /**
     * Only the client id is checked; a blank clientSecret still counts as configured, since
     * exchangeCode then simply leaves it out.
     */
    val isConfigured: Boolean get() = clientId.isNotBlank()

    /**
     * Полный цикл входа. Бросает исключение с короткой причиной при неудаче
     * (нет конфигурации, колбэк отклонён, таймаут, ошибка Google).
     */
    suspend fun signIn(): Result = withContext(Dispatchers.IO) {
        /**
         * Runs before any port or server is taken, so an unconfigured call throws
         * IllegalArgumentException without side effects.
         */
        require(isConfigured) { "Google client id is not configured" }
        /**
         * 64 random bytes encode to 86 unpadded base64url characters, inside the 43 to 128
         * character range PKCE allows for a verifier.
         */
        val codeVerifier = randomUrlSafe(64)
        /**
         * S256 challenge: SHA-256 of the verifier's bytes is 32 bytes, which base64url-encode to
         * 43 characters.
         */
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))
        val state = randomUrlSafe(32)
        val port = freePort()
        /**
         * The redirect URI embeds the chosen port, and exchangeCode must send this exact string
         * again.
         */
        val redirectUri = "http://127.0.0.1:$port/callback"

        /**
         * Bridges the server's handler thread to this coroutine; once completed, later complete or
         * completeExceptionally calls on it have no effect.
         */
        val authCode = CompletableDeferred<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/callback") { exchange ->
            val params = exchange.requestURI.query.orEmpty()
                .split('&')
                .mapNotNull { pair ->
                    val kv = pair.split('=', limit = 2)
                    // limit = 2 keeps any '=' inside a value; pieces without '=' are dropped and
                    // only values are decoded, so code=4%2Fabc yields 4/abc. A repeated key keeps
                    // its last value after toMap.
                    if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
                }
                .toMap()
            // A callback counts only if state matches this attempt and a code is present; an error
            // redirect carries no code and fails here.
            val ok = params["state"] == state && params["code"] != null
            val html = if (ok) SUCCESS_PAGE else FAILURE_PAGE
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            val body = html.toByteArray(Charsets.UTF_8)
            // Status is 200 for both pages; the outcome reaches signIn through authCode, not
            // through the HTTP status.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (ok) {
                AppLog.i(TAG, "callback received, exchanging code")
                authCode.complete(params.getValue("code"))
            } else {
                // Google's error parameter, when present, becomes the message that authCode.await
                // rethrows inside signIn.
                val reason = params["error"] ?: "google_callback_rejected"
                AppLog.w(TAG, "callback rejected: $reason")
                authCode.completeExceptionally(IllegalStateException(reason))
            }
        }
        /**
         * The server must be listening before the browser opens, otherwise a fast redirect could
         * reach a closed port.
         */
        server.start()
        try {
            // Each variable value goes through enc; prompt=select_account makes Google show the
            // account chooser.
            val authUrl = authorizeUrl +
                "?client_id=" + enc(clientId) +
                "&redirect_uri=" + enc(redirectUri) +
                "&response_type=code" +
                "&scope=" + enc("openid email profile") +
                "&code_challenge=" + enc(challenge) +
                "&code_challenge_method=S256" +
                "&state=" + enc(state) +
                "&prompt=select_account"
            AppLog.i(TAG, "loopback listening on $redirectUri; opening browser at $authUrl")
            // openBrowser swallows its failures, so if no browser opens, signIn just waits until
            // the timeout.
            openBrowser(authUrl)

            // Ждём код из колбэка не дольше AUTH_TIMEOUT_MS; null означает таймаут.
            val code = withTimeoutOrNull(AUTH_TIMEOUT_MS) { authCode.await() }
                ?: error("google_sign_in_timeout")
            exchangeCode(code, codeVerifier, redirectUri)
        } finally {
            // Runs on success, timeout, rejection and exchange errors alike; delay 0 means open
            // exchanges are not waited for.
            server.stop(0)
        }
    }

    /**
     * Blocking OkHttp call, reached only from signIn's IO context while the loopback server is
     * still up.
     */
    private fun exchangeCode(code: String, codeVerifier: String, redirectUri: String): Result {
        // client_secret is added only when non-blank, so a PKCE-only client posts five fields.
        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("code", code)
            .add("code_verifier", codeVerifier)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", redirectUri)
            .apply { if (clientSecret.isNotBlank()) add("client_secret", clientSecret) }
            .build()
        val request = Request.Builder().url(tokenUrl).post(form).build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                AppLog.e(TAG, "token exchange failed: HTTP ${response.code} $body")
                // For example an HTTP 400 with invalid_grant gives google_token_exchange_failed:
                // 400 invalid_grant: Bad Request.
                error("google_token_exchange_failed: ${response.code} ${errorOf(body)}")
            }
            // A successful body that is not a JSON object throws here and propagates to the caller
            // of signIn.
            val root = Json.parseToJsonElement(body).jsonObject
            val idToken = root["id_token"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
                ?: error("google_token_exchange_no_id_token")
            return Result(idToken, emailFrom(idToken))
        }
    }

    /**
     * Joins error and error_description with ": "; falls back to the first 200 characters of the
     * body when it is not a JSON object or has neither field.
     */
    private fun errorOf(body: String): String = runCatching {
        Json.parseToJsonElement(body).jsonObject.let {
            listOfNotNull(it["error"]?.jsonPrimitive?.content, it["error_description"]?.jsonPrimitive?.content)
                .joinToString(": ").ifBlank { body.take(200) }
        }
    }.getOrDefault(body.take(200))

    private fun emailFrom(idToken: String): String? = runCatching {
        // The second of the dot-separated JWT segments is the claims payload; a token without a
        // dot throws and yields null.
        val part = idToken.split('.')[1]
        // Java's URL decoder accepts the unpadded base64url used in JWT segments.
        val json = String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)
        Json.parseToJsonElement(json).jsonObject["email"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    }.getOrNull()

    // Сначала пробуем Desktop.browse; если он недоступен или упал — запасной путь через
    // команду открытия ссылок этой системы.
    private fun openBrowser(url: String) {
        val desktopOk = runCatching {
            // browse is tried only when AWT reports a desktop with BROWSE support; any exception
            // also counts as failure.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url)); true
            } else false
        }.getOrDefault(false)
        // The fallback's own failure is ignored and the started process is not awaited.
        if (!desktopOk) runCatching { ProcessBuilder(DesktopPlatform.browserOpenCommand(url)).start() }
    }

    /**
     * Binding port 0 makes the OS pick a free ephemeral port, which is released right away for
     * HttpServer to bind.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }
    private fun randomUrlSafe(bytes: Int): String = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.let { base64Url(it) }
    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Form encoding, so a space becomes + and the slashes in a redirect URI become %2F.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    internal companion object {
        const val TAG = "GoogleSignIn"
        const val AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth"
        const val TOKEN_URL = "https://oauth2.googleapis.com/token"
        // 300,000 ms, five minutes for the user to finish in the browser.
        const val AUTH_TIMEOUT_MS = 5 * 60_000L
        // Both pages are static text with the same styling; nothing from the callback is written
        // into them.
        val SUCCESS_PAGE = "<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\">\n" +
            "<title>AlriNor VPN</title>\n" +
            "<body style=\"font-family:system-ui;background:#14171C;color:#e9edf3;display:grid;place-items:center;height:100vh;margin:0\">\n" +
            "<div style=\"text-align:center\"><h1 style=\"font-size:20px\">Готово</h1>\n" +
            "<p style=\"color:#8a93a3\">Вернитесь в приложение AlriNor VPN — вход выполнен.</p></div>\n" +
            "</body></html>"
        val FAILURE_PAGE = "<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\">\n" +
            "<title>AlriNor VPN</title>\n" +
            "<body style=\"font-family:system-ui;background:#14171C;color:#e9edf3;display:grid;place-items:center;height:100vh;margin:0\">\n" +
            "<div style=\"text-align:center\"><h1 style=\"font-size:20px\">Не получилось</h1>\n" +
            "<p style=\"color:#8a93a3\">Вернитесь в приложение и попробуйте ещё раз.</p></div>\n" +
            "</body></html>"
    }
}
