package app.alrinor.vpn.api

import app.alrinor.vpn.platform.isIoException
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.util.AttributeKey

private const val DEVICE_ID_HEADER = "X-Device-Id"

/**
 * Ktor client plugin that:
 *   - Reads the current access token from secure storage on every request and attaches it.
 *   - Forwards the device id via `X-Device-Id`.
 *   - On HTTP 401, calls AuthAuthenticator.refresh(...) once and retries the request.
 *     A subsequent 401 propagates the failure.
 */
val AlriNorAuth: ClientPlugin<AlriNorAuthConfig> = createClientPlugin("AlriNorAuth", ::AlriNorAuthConfig) {
    val store = pluginConfig.secureStore
    val authAuthenticator = pluginConfig.authAuthenticator

    onRequest { request, _ ->
        store.readAccessToken()?.takeIf { it.isNotBlank() }?.let { token ->
            request.headers.append(HttpHeaders.Authorization, "Bearer $token")
        }
        // A failure reading or creating the device id is swallowed, and the request is sent
        // without that header.
        runCatching { store.getOrCreateDeviceId() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { deviceId -> request.headers.append(DEVICE_ID_HEADER, deviceId) }
    }

    on(Send) { request ->
        val call = proceed(request)
        if (call.response.status != HttpStatusCode.Unauthorized) return@on call
        // A request that was already retried returns its 401 unchanged, so refresh runs at most
        // once per request.
        if (request.attributes.getOrNull(retriedOnceKey) == true) return@on call
        val failedToken = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        // If refresh returns null, the caller gets the original 401 response.
        val newToken = authAuthenticator.refresh(failedToken) ?: return@on call
        // Removing the old header first keeps the request from carrying both the failed token and
        // the new one.
        request.headers.remove(HttpHeaders.Authorization)
        request.headers.append(HttpHeaders.Authorization, "Bearer $newToken")
        request.attributes.put(retriedOnceKey, true)
        proceed(request)
    }
}

private val retriedOnceKey = AttributeKey<Boolean>("AlriNorAuthRetriedOnce")

/**
 * Install Ktor built-in HttpRequestRetry for restart-safe API requests.
 * Only idempotent GET requests retry on connectivity failures; responses never trigger a retry.
 * Retries happen immediately and never replay POST/PUT/PATCH/DELETE.
 */
fun HttpClientConfig<*>.installIdempotentGetRetry(maxRetries: Int = 2) {
    install(HttpRequestRetry) {
        // Responses never trigger a retry. Only the exceptions checked below do.
        retryIf(maxRetries) { _, _ ->
            false
        }
        // With the default maxRetries of 2, a failing GET is sent at most three times in all.
        retryOnExceptionIf(maxRetries) { request, cause ->
            request.method == HttpMethod.Get && isIoException(cause)
        }
        delayMillis(respectRetryAfterHeader = false) { 0L }
    }
}
