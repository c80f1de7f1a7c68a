package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.OkResponse
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.PasswordResetConfirmRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AlriNorApiClient(
    private val httpClient: HttpClient,
    /**
     * Server base URL with scheme + host (and optional port), no trailing slash.
     */
    private val baseUrl: String,
) : AlriNorApi {

    private val base: String = baseUrl.trimEnd('/').let { "$it/" }

    override suspend fun passwordResetConfirm(
        request: PasswordResetConfirmRequest,
    ): OkResponse {
        val response = httpClient.post(base + "api/v1/auth/email/password/reset-confirm") {
            contentType(ContentType.Application.Json)
            setBody(AlriNorJson.encodeToString(PasswordResetConfirmRequest.serializer(), request))
        }
        // The body is read before the status check so a failure can carry it into ApiException.
        val text = response.bodyAsText()
        // Any status outside 2xx is reported with the raw response body.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return AlriNorJson.decodeFromString(OkResponse.serializer(), text)
    }

    override suspend fun passwordSetRequest(): OtpChallengeResponse {
        val response = postNoBody("api/v1/auth/email/password/set-request")
        val text = response.bodyAsText()
        // Non-2xx responses throw before decoding, so an error body is never parsed as a response.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return AlriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
    }
}
