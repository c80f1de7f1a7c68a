package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.CheckoutResponse
import app.alrinor.vpn.api.dto.StartCheckoutRequest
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

    /**
     * Posts the checkout request as JSON and decodes the reply into an ApiResponse.
     * A 2xx reply carries the decoded body (null when blank); any other status carries the raw text.
     */
    override suspend fun startCheckout(request: StartCheckoutRequest): ApiResponse<CheckoutResponse> {
        // The base is joined with no separator, so it must end with "/" or the path merges into
        // its last segment.
        val resp = httpClient.post("${base}api/v1/billing/checkout") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(StartCheckoutRequest.serializer(), request))
        }
        val code = resp.status.value
        return if (code in 200..299) {
            val text = resp.bodyAsText()
            // A blank 2xx reply, such as a 204, gives a null body instead of a decode error, but
            // malformed non-blank JSON still throws.
            val body = if (text.isBlank()) null else alriNorJson.decodeFromString(CheckoutResponse.serializer(), text)
            ApiResponse(code, body, null)
        } else {
            // Error replies are kept as raw text and never decoded as CheckoutResponse.
            ApiResponse(code, null, resp.bodyAsText())
        }
    }

}
