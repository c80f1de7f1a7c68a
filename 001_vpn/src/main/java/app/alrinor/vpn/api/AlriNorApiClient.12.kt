package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.ServerListResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** AlriNor REST client. */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    override suspend fun servers(): ServerListResponse {
        val r = getResponse("api/v1/vpn/servers"); val b = r.bodyAsText()
        // Only 2xx bodies are decoded; any other status throws ApiException with the code and raw
        // body, unlike connect, which returns errors.
        return if (r.status.value in 200..299) AlriNorJson.decodeFromString(ServerListResponse.serializer(), b)
               else throw ApiException(r.status.value, b)
    }

    override suspend fun connect(request: ConnectRequest): ApiResponse<ConnectResponse> {
        // The path is appended with no separator, so base must end with "/".
        val r: HttpResponse = httpClient.post(base + "api/v1/vpn/connect") {
            contentType(ContentType.Application.Json)
            setBody(AlriNorJson.encodeToString(ConnectRequest.serializer(), request))
        }
        return if (r.status.value in 200..299) {
            val b = r.bodyAsText()
            // A blank success body yields no decoded payload
            ApiResponse(
                r.status.value,
                if (b.isBlank()) null else AlriNorJson.decodeFromString(ConnectResponse.serializer(), b),
                null,
            )
        } else {
            // Non-2xx replies never throw here; the raw body goes in the third field with a null
            // payload.
            val b = r.bodyAsText()
            ApiResponse(r.status.value, null, b)
        }
    }
}
