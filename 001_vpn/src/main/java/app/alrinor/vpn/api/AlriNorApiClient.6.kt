package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.EmailVerifyRequest
import app.alrinor.vpn.api.dto.EmailVerifyResponse
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    override suspend fun emailVerify(request: EmailVerifyRequest): EmailVerifyResponse {
        // Plain string concatenation, so base must end with "/" or the path runs into the host
        // segment.
        val response = httpClient.post(base + "api/v1/auth/email/verify") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(EmailVerifyRequest.serializer(), request))
        }
        // The body is read before the status check so that error responses carry their text into
        // ApiException.
        val text = response.bodyAsText()
        // Any non-2xx status throws instead of decoding.
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        return alriNorJson.decodeFromString(EmailVerifyResponse.serializer(), text)
    }

    override suspend fun emailResend(): OtpChallengeResponse =
        postNoBody("api/v1/auth/email/resend").let { response ->
            val raw = response.bodyAsText()
            if (response.status.value !in 200..299) throw ApiException(response.status.value, raw)
            alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), raw)
        }
}
