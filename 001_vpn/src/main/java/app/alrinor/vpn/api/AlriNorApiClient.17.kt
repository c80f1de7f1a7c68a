package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.CheckoutStatusResponse
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.SlotCheckoutResponse
import app.alrinor.vpn.api.dto.StartCheckoutRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String
) : AlriNorApi {

    // Non-2xx responses are returned with the raw body text instead of throwing.
    override suspend fun startSlotCheckout(request: StartCheckoutRequest): ApiResponse<SlotCheckoutResponse> {
        // Paths are appended with no separator, so base must end with "/".
        val response = httpClient.post(base + "api/v1/billing/checkout") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(request))
        }
        if (response.status.value in 200..299) {
            val bodyText = response.bodyAsText()
            // A blank success body, such as a 204 reply, gives null data instead of failing to
            // decode.
            val raw = if (bodyText.isBlank()) null else alriNorJson.decodeFromString<SlotCheckoutResponse>(bodyText)
            return ApiResponse(response.status.value, raw, null)
        }
        return ApiResponse(response.status.value, null, response.bodyAsText())
    }

    override suspend fun deviceSlotQuote(slots: Int): DeviceSlotQuoteResponse {
        val response = getResponse(
            path = "api/v1/billing/device-slots/quote",
            params = mapOf("slots" to slots.toString())
        )
        // The body is read before the status check so the exception carries the server's text.
        // Unlike startSlotCheckout, this call throws on any non-2xx status.
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, body)
        return alriNorJson.decodeFromString(body)
    }

    override suspend fun checkoutStatus(linkCode: String): CheckoutStatusResponse {
        val response = getResponse("api/v1/billing/checkout/$linkCode")
        // Reads the body first for the same reason, so the exception carries the server's text.
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, body)
        return alriNorJson.decodeFromString(body)
    }

}
