package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.ActiveSessionResponse
import app.alrinor.vpn.api.dto.DisconnectRequest
import app.alrinor.vpn.api.dto.DisconnectResponse

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Ktor HttpClient-backed implementation of [AlriNorApi].
 *
 * Paths passed to this client are `api/v1/...` and are appended to `base`.
 */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    baseUrl: String
) : AlriNorApi {

    // Normalize the base URL to guarantee a trailing slash so relative paths
    // like `api/v1/plans` can be appended to it directly.
    private val base: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    override suspend fun disconnect(request: DisconnectRequest): ApiResponse<DisconnectResponse> {
        val response: HttpResponse = httpClient.post("${base}api/v1/vpn/disconnect") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(DisconnectRequest.serializer(), request))
        }
        val status = response.status.value
        return if (response.status.isSuccess()) {
            val text = response.bodyAsText()
            // A blank 2xx body becomes a null body rather than being decoded, since decoding an
            // empty string would throw.
            val body = if (text.isBlank()) null else alriNorJson.decodeFromString(DisconnectResponse.serializer(), text)
            ApiResponse(status = status, body = body)
        } else {
            // Error bodies are never decoded and are kept as raw text for the caller.
            ApiResponse(status = status, body = null, rawError = response.bodyAsText())
        }
    }

    override suspend fun activeSession(): ActiveSessionResponse {
        val response = getResponse("api/v1/vpn/session/active")
        // The body is read before checking the status so the error text can go into the thrown
        // ApiException.
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            alriNorJson.decodeFromString(ActiveSessionResponse.serializer(), text)
        } else {
            // Unlike disconnect, a non-2xx status here throws instead of returning a wrapper.
            throw ApiException(response.status.value, text)
        }
    }

}
