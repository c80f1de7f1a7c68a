package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.BillingLinkCodeRequest
import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.PlansResponse
import app.alrinor.vpn.api.dto.VpnReportRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Paths are appended to base with no separator, so base must end with "/"; otherwise "api" is
 * glued onto its last segment.
 */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    override suspend fun report(request: VpnReportRequest): ApiResponse<Unit> =
        unitApiResponse(
            httpClient.post(base + "api/v1/vpn/report") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(VpnReportRequest.serializer(), request))
            },
        )

    override suspend fun plans(): PlansResponse {
        val response = getResponse("api/v1/billing/plans")
        // The body is read before the status check so a failed call can carry the server's text.
        val text = response.bodyAsText()
        // Any status outside 2xx is reported with the raw response body.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        // A 2xx body that does not match PlansResponse fails here with a serialization error, not
        // ApiException.
        return alriNorJson.decodeFromString(PlansResponse.serializer(), text)
    }

    override suspend fun createBillingLinkCode(request: BillingLinkCodeRequest): BillingLinkCodeResponse {
        val response = httpClient
            .post(base + "api/v1/billing/link-code") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(BillingLinkCodeRequest.serializer(), request))
            }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(BillingLinkCodeResponse.serializer(), text)
    }

}
