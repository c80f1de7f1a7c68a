package app.alrinor.vpn.api

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * HTTP client for the AlriNor API. Holds the helpers that send POST, GET and
 * DELETE requests and the functions that decode responses into typed results
 * or error values.
 */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    baseUrl: String,
) : AlriNorApi {

    private val base: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    /**
     * Reads the body before the status check so that a non-2xx ApiException carries both the
     * status code and the raw response text.
     */
    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, body)
        }
        return app.alrinor.vpn.api.alriNorJson.decodeFromString(body)
    }

    /**
     * Unlike decode, this never throws on a non-2xx status; the error text goes in the third field
     * instead. A blank 2xx body, such as from a 204, gives null data rather than a parse failure.
     */
    private suspend inline fun <reified T> apiResponse(response: HttpResponse): ApiResponse<T> {
        val code = response.status.value
        return if (code in 200..299) {
            val body = response.bodyAsText()
            ApiResponse(code, if (body.isBlank()) null else alriNorJson.decodeFromString<T>(body), null)
        } else {
            ApiResponse(code, null, response.bodyAsText())
        }
    }

    private suspend inline fun <reified TReq> postJson(path: String, body: TReq): HttpResponse =
        httpClient.post(base + path) {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(body))
        }

    private suspend fun postNoBody(path: String): HttpResponse =
        httpClient.post(base + path)

    private suspend fun getResponse(path: String, params: Map<String, String> = emptyMap()): HttpResponse =
        httpClient.get(base + path) {
            for ((k, v) in params) {
                if (v != null) parameter(k, v)
            }
        }

    private suspend fun deleteResponse(path: String, params: Map<String, String> = emptyMap()): HttpResponse =
        httpClient.delete(base + path) {
            for ((k, v) in params) {
                if (v != null) parameter(k, v)
            }
        }

    /**
     * On 2xx the body is never read and the data is Unit.
     */
    private suspend fun unitApiResponse(response: HttpResponse): ApiResponse<Unit> {
        val code = response.status.value
        return if (code in 200..299) {
            ApiResponse(code, Unit, null)
        } else {
            ApiResponse(code, null, response.bodyAsText())
        }
    }

}
