package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.PushTokenRequest
import app.alrinor.vpn.api.dto.PushTokenResponse
import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString

class AlriNorApiClient(
    private val httpClient: HttpClient,
    baseUrl: String,
) : AlriNorApi {

    /**
     * Paths are appended with no separator, so baseUrl must end with "/"; a base of "x/" plus
     * "api/v1/referral" gives "x/api/v1/referral".
     */
    private val base: String = baseUrl

    // Reads the body, throws ApiException on a non-2xx status, otherwise decodes it as JSON.
    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        // The body is read before the status check so the ApiException can carry the server's
        // error text.
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString<T>(text)
    }

    // ── Referrals ───────────────────────────────────────────────────────────

    override suspend fun referralSummary(): ReferralSummaryResponse =
        parse(getResponse("api/v1/referral"))

    override suspend fun createReferralCode(): ReferralSummaryResponse =
        parse(postNoBody("api/v1/referral/code"))

    // ── Push notifications ──────────────────────────────────────────────────
    // Registers/removes a device push token. A non-2xx reply surfaces as
    // ApiException.

    override suspend fun registerPushToken(request: PushTokenRequest): PushTokenResponse =
        parse(
            httpClient.post(base + "api/v1/user/push-token") {
                contentType(ContentType.Application.Json)
                // The request is encoded to a JSON string here, so the JSON content type above is
                // what tells the server how to read it.
                setBody(alriNorJson.encodeToString(PushTokenRequest.serializer(), request))
            },
        )

    override suspend fun deletePushToken(
        platform: String,
        token: String?,
    ): PushTokenResponse =
        parse(
            deleteResponse(
                "api/v1/user/push-token",
                mapOf("platform" to platform, "token" to token),
            ),
        )
}
