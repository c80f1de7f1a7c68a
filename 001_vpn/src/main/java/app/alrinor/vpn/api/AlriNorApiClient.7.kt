package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.AuthResponse
import app.alrinor.vpn.api.dto.EmailLoginRequest
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.PasswordResetRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Thin HTTP client for AlriNor APIs (Ktor).
class AlriNorApiClient(
    private val httpClient: HttpClient,
    baseUrlWithTrailingSlash: String,
) : AlriNorApi {
    /**
     * Paths are appended with no separator, so the base must end in "/"; without it the last base
     * segment runs straight into "api".
     */
    private val base: String = baseUrlWithTrailingSlash

    override suspend fun emailLogin(request: EmailLoginRequest): AuthResponse =
        run {
            val response = httpClient.post("${base}api/v1/auth/email/login") {
                // The body is a pre-encoded string, so the JSON content type has to be declared
                // explicitly.
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(EmailLoginRequest.serializer(), request))
            }
            // The body is read before the status check so that a failing call carries the server's
            // error text in ApiException.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, text)
            }
            // Only 2xx bodies reach the decoder, which throws if the text does not match
            // AuthResponse.
            alriNorJson.decodeFromString(AuthResponse.serializer(), text)
        }

    override suspend fun passwordResetRequest(request: PasswordResetRequest): OtpChallengeResponse =
        run {
            val response = httpClient.post("${base}api/v1/auth/email/password/reset-request") {
                contentType(ContentType.Application.Json)
                setBody(
                    alriNorJson.encodeToString(PasswordResetRequest.serializer(), request),
                )
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, text)
            }
            alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
        }

}
