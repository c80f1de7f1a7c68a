package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.AuthResponse
import app.alrinor.vpn.api.dto.GoogleSignInRequest
import app.alrinor.vpn.api.dto.YandexSignInRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AlriNorApiClient(
    private val httpClient: HttpClient,
    /** Base URL всегда с `/` в конце: `https://host/`. Path передаём без лидирующего `/`. */
    private val base: String,
) : AlriNorApi {

    /**
     * POST запрос с JSON-телом → JSON-ответ. Не-2xx статус превращается в [ApiException]
     * с кодом статуса и текстом ответа.
     */
    private suspend inline fun <reified Body : Any, reified Out : Any> post(
        path: String,
        body: Body,
    ): Out {
        val resp = httpClient.post(base + path) {
            contentType(ContentType.Application.Json)
            setBody(AlriNorJson.encodeToString(kotlinx.serialization.serializer<Body>(), body))
        }
        // The body is read before the status check so that a non-2xx reply carries the server's
        // text into ApiException.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            throw ApiException(resp.status.value, text)
        }
        // A 2xx reply that fails to parse throws a serialization exception, not ApiException.
        return AlriNorJson.decodeFromString(kotlinx.serialization.serializer<Out>(), text)
    }

    // ── Публичные методы API ─────────────────────────────────────────────────

    override suspend fun googleSignIn(request: GoogleSignInRequest): AuthResponse =
        post("api/v1/auth/google", request)

    override suspend fun yandexSignIn(request: YandexSignInRequest): AuthResponse =
        post("api/v1/auth/yandex", request)

}
