package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.AuthResponse
import app.alrinor.vpn.api.dto.EmailRegisterRequest
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.TelegramLoginPollRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * base is joined to each path with no separator, so it must end with "/"; otherwise its last
 * segment runs straight into "api".
 */
class AlriNorApiClient(
    private val base: String,
    private val httpClient: HttpClient,
) : AlriNorApi {

    override suspend fun telegramLoginPoll(request: TelegramLoginPollRequest): ApiResponse<AuthResponse> {
        val resp = httpClient.post(base + "api/v1/auth/telegram/poll") {
            contentType(ContentType.Application.Json)
            // The request is sent as already encoded JSON text.
            setBody(alriNorJson.encodeToString(TelegramLoginPollRequest.serializer(), request))
        }
        val text = resp.bodyAsText()
        return if (resp.status.value in 200..299) {
            // A 2xx with a blank body yields null data instead of a decode error.
            val parsed = if (text.isBlank()) {
                null
            } else {
                alriNorJson.decodeFromString(AuthResponse.serializer(), text)
            }
            ApiResponse(resp.status.value, parsed, null)
        } else {
            // Non-2xx responses keep the raw body text as the error rather than throwing.
            ApiResponse(resp.status.value, null, text)
        }
    }

    override suspend fun emailRegister(request: EmailRegisterRequest): OtpChallengeResponse {
        val resp = httpClient.post(base + "api/v1/auth/email/register") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(EmailRegisterRequest.serializer(), request))
        }
        val text = resp.bodyAsText()
        // Unlike telegramLoginPoll, a non-2xx status throws ApiException carrying the status and
        // raw body.
        if (resp.status.value !in 200..299) {
            throw ApiException(resp.status.value, text)
        }
        return alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
    }

}
