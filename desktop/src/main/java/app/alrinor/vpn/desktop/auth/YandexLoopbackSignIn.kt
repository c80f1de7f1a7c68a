package app.alrinor.vpn.desktop.auth

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.io.IOException
import java.net.InetSocketAddress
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

/**
 * Desktop Yandex sign-in — the OAuth *code* flow with PKCE (S256), delivered over a
 * loopback redirect: a one-shot HTTP server on `127.0.0.1` catches Yandex's `?code=`
 * redirect while the user authorizes in the system browser.
 *
 * The authorization code is handed back to the caller for the backend to exchange.
 *
 * Fail-loud, never fail-open: if no port can be bound, the user never completes
 * sign-in, or Yandex bounces back rejected, an error surfaces.
 * There's no "continue without signing in" fallback to offer.
 */
class YandexLoopbackSignIn(
    /** The Yandex OAuth app's client id; a blank value means sign-in isn't configured. */
    private val clientId: String,
    /** Yandex's authorize page; a setting points it at a stand-in. */
    private val authorizeEndpoint: String = AUTHORIZE_ENDPOINT,
) {
    data class Result(
        /** The authorization code Yandex redirected back to our loopback server with. */
        val code: String,
        /** The PKCE verifier matching the challenge sent to Yandex. */
        val codeVerifier: String,
        /** This run's exact loopback redirect URI. */
        val redirectUri: String,
    )

    val isConfigured: Boolean get() = clientId.isNotBlank()

    /**
     * Opens the system browser on Yandex's authorize URL and waits for the redirect.
     * [CALLBACK_PORTS] is tried in order.
     */
    suspend fun signIn(): Result = withContext(Dispatchers.IO) {
        /**
         * This fails before any port is bound or browser opened.
         */
        require(isConfigured) { "yandex_client_id_not_configured" }

        /**
         * 64 random bytes give an 86-character verifier (ceil(64*8/6), no padding), within PKCE's
         * 43 to 128 character range.
         */
        val codeVerifier = randomUrlSafe(bytes = 64)
        /**
         * The S256 challenge is the unpadded base64url of the verifier's SHA-256. The 32-byte
         * digest always encodes to 43 characters.
         */
        val codeChallenge = base64Url(
            MessageDigest.getInstance("SHA-256")
                .digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
        )
        val state = randomUrlSafe(bytes = 32)

        val deferred = CompletableDeferred<String>()
        val (server, port) = bindListener()
        /**
         * The token exchange needs this exact URI, so it goes back in the Result.
         */
        val redirectUri = redirectUriFor(port)

        server.createContext(CALLBACK_PATH) { exchange ->
            val params = exchange.requestURI.query.orEmpty()
                .split('&')
                .mapNotNull { pair ->
                    val kv = pair.split('=', limit = 2)
                    // Pairs without '=' are dropped and only values are decoded. For a repeated
                    // key, toMap keeps the last value.
                    if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
                }
                .toMap()

            // A missing or different state never equals this run's value, so a callback not
            // started by this sign-in is rejected.
            val ok = params["state"] == state && !params["code"].isNullOrBlank()
            val body = LoopbackResultPage.render(success = ok)
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
            val bodyBytes = body.toByteArray()
            // 200 even for a rejected callback — it still gets a normal page render;
            // surfacing the actual failure happens below.
            exchange.sendResponseHeaders(200, bodyBytes.size.toLong())
            // The page is written before the deferred completes, so the browser has its response
            // before the finally block stops the server.
            exchange.responseBody.use { it.write(bodyBytes) }

            if (ok) {
                AppLog.i(TAG, "callback received, handing the code to the backend")
                deferred.complete(params.getValue("code"))
            } else {
                val reason = params["error"] ?: "yandex_callback_rejected"
                AppLog.w(TAG, "callback rejected: $reason")
                // CompletableDeferred completes only once, so the first callback decides the
                // result and later ones only get a page.
                deferred.completeExceptionally(IllegalStateException(reason))
            }
        }
        server.start()

        try {
            val url = authorizeUrl(redirectUri, codeChallenge, state)
            AppLog.i(TAG, "loopback listening on $redirectUri; opening browser at $url")
            openBrowser(url)
            // Timeout yields null and becomes an error. The finally block stops the server on
            // success, failure, timeout and cancellation alike.
            val code = withTimeoutOrNull(AUTH_TIMEOUT_MS) { deferred.await() }
                ?: throw IllegalStateException("yandex_sign_in_timeout")
            Result(code = code, codeVerifier = codeVerifier, redirectUri = redirectUri)
        } finally {
            server.stop(0)
        }
    }

    private fun bindListener(): Pair<HttpServer, Int> {
        for (port in CALLBACK_PORTS) {
            runCatching {
                // The return escapes runCatching and bindListener with the first port that binds.
                // Only an IOException moves on to the next port; any other throwable is rethrown.
                return Pair(HttpServer.create(InetSocketAddress(LOOPBACK_HOST, port), 0), port)
            }.onFailure {
                if (it !is IOException) throw it
                AppLog.i(TAG, "port $port unavailable (${it.javaClass.simpleName}), trying the next one")
            }
        }
        throw IllegalStateException("yandex_loopback_ports_busy")
    }

    private fun authorizeUrl(redirectUri: String, codeChallenge: String, state: String): String {
        return buildString {
            append(authorizeEndpoint)
            append("?response_type=code")
            append("&client_id=").append(enc(clientId))
            append("&redirect_uri=").append(enc(redirectUri))
            append("&code_challenge=").append(enc(codeChallenge))
            append("&code_challenge_method=S256")
            append("&scope=").append(enc("login:email"))
            append("&force_confirm=yes")
            append("&state=").append(enc(state))
        }
    }

    private fun openBrowser(url: String) {
        val opened = runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
                true
            } else {
                false
            }
        }.getOrDefault(false)
        // Fall back to the platform's open command when Desktop.browse() is unavailable or fails.
        if (!opened) {
            // A failure here is swallowed. Sign-in then ends through the timeout.
            runCatching { ProcessBuilder(DesktopPlatform.browserOpenCommand(url)).start() }
        }
    }

    private fun randomUrlSafe(bytes: Int): String {
        val raw = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return base64Url(raw)
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val TAG = "YandexSignIn"

        const val AUTHORIZE_ENDPOINT = "https://oauth.yandex.ru/authorize"

        // 127.0.0.1, NOT "localhost": the listener binds the IPv4 loopback explicitly.
        private const val LOOPBACK_HOST = "127.0.0.1"

        private const val CALLBACK_PATH = "/oauth/yandex"

        /** A small fixed set of loopback ports, tried in order when binding the callback server. */
        val CALLBACK_PORTS = listOf(47821, 47822)

        /** 5 minutes to complete sign-in in the browser. */
        private const val AUTH_TIMEOUT_MS = 5 * 60 * 1000L

        /** The loopback redirect URI for a given [port]. */
        fun redirectUriFor(port: Int): String = "http://$LOOPBACK_HOST:$port$CALLBACK_PATH"
    }
}
