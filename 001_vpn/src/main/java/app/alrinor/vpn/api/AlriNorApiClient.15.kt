package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.CheckoutQuoteRequest
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.SubscriptionResponse
import app.alrinor.vpn.api.dto.TrialResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class AlriNorApiClient(
  private val httpClient: HttpClient,
  private val base: String,
) : AlriNorApi {
  override suspend fun quoteCheckout(request: CheckoutQuoteRequest): CheckoutQuoteResponse {
    // The path is appended to base with no separator, so base must end with a slash.
    val res =
      httpClient.post("${base}api/v1/billing/quote") {
        contentType(ContentType.Application.Json)
        setBody(alriNorJson.encodeToString(request))
      }
    // The body is read before the status check so a failure can carry the server's text in
    // ApiException.
    val raw = res.bodyAsText()
    if (!res.status.isSuccess()) throw ApiException(res.status.value, raw)
    return alriNorJson.decodeFromString(raw)
  }

  override suspend fun subscription(): SubscriptionResponse {
    val res = getResponse("api/v1/billing/subscription")
    val raw = res.bodyAsText()
    if (!res.status.isSuccess()) throw ApiException(res.status.value, raw)
    return alriNorJson.decodeFromString(raw)
  }

  /**
   * Unlike the other calls, a failed status here is returned, not thrown.
   */
  override suspend fun startTrial(): ApiResponse<TrialResponse> {
    val res = postNoBody("api/v1/billing/trial")
    // A failed call hands back the raw reply text instead of a decoded body.
    if (!res.status.isSuccess()) {
      return ApiResponse(res.status.value, null, res.bodyAsText())
    }
    val raw = res.bodyAsText()
    // A blank success body yields null data instead of a decode error.
    return ApiResponse(
      res.status.value,
      if (raw.isBlank()) null else alriNorJson.decodeFromString<TrialResponse>(raw),
      null,
    )
  }
}
