package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.TelegramLoginStartRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) : AlriNorApi {
    // Posts the request as JSON; a non-2xx status becomes an ApiException carrying the reply text.
    override suspend fun telegramLoginStart(request: TelegramLoginStartRequest): TelegramLoginStartResponse {
        // baseUrl is joined without a separator, so it must end with "/".
        val response = httpClient.preparePost(baseUrl + "api/v1/auth/telegram/start") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(TelegramLoginStartRequest.serializer(), request))
        }.execute()
        // Read the body before checking the status so the error text is available.
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        // A malformed 2xx body throws a serialization exception, not ApiException.
        return alriNorJson.decodeFromString(TelegramLoginStartResponse.serializer(), text)
    }

}
