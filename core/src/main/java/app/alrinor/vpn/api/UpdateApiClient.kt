/*
 * Fetches an update manifest and split defaults over HTTP, decoding each JSON body with
 * alriNorJson or throwing ApiException on a non-2xx status.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.SplitDefaultsResponse
import app.alrinor.vpn.api.dto.UpdateManifestResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

class UpdateApiClient(
    private val httpClient: HttpClient,
    baseUrl: String,
) : UpdateApi {

    /**
     * Adds a trailing slash when missing, so "x" becomes "x/" and the "api/v1/..." paths join
     * without a missing separator.
     */
    private val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    private suspend inline fun <reified T> HttpResponse.decode(): T {
        // Reads the body before checking status so a failing response's text goes into the
        // exception.
        val text = bodyAsText()
        if (status.value !in 200..299) {
            throw ApiException(status.value, text)
        }
        return alriNorJson.decodeFromString<T>(text)
    }

    override suspend fun appVersion(platform: String, channel: String): UpdateManifestResponse =
        httpClient.get("${base}api/v1/app/version") {
            parameter("platform", platform)
            parameter("channel", channel)
        }.decode()

    override suspend fun splitDefaults(): SplitDefaultsResponse =
        httpClient.get("${base}api/v1/app/split-defaults").decode()
}
