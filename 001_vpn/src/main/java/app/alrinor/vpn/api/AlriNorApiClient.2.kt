package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.AuthResponse
import app.alrinor.vpn.api.dto.DeviceAuthRequest
import app.alrinor.vpn.api.dto.RefreshRequest
import app.alrinor.vpn.api.dto.RefreshResponse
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
    private val base: String,
) : AlriNorApi {

    override suspend fun authenticateDevice(request: DeviceAuthRequest): AuthResponse {
        // base is joined with no separator, so it must end in "/": base "x/" gives
        // "x/api/v1/auth/device".
        val resp = httpClient.post("${base}api/v1/auth/device") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(DeviceAuthRequest.serializer(), request))
        }
        return unwrap<AuthResponse>(resp)
    }

    override suspend fun refresh(request: RefreshRequest): RefreshResponse {
        val resp = httpClient.post("${base}api/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(RefreshRequest.serializer(), request))
        }
        return unwrap<RefreshResponse>(resp)
    }

    // Reads the body as text, fails on a non-2xx status, then decodes the JSON.
    private suspend inline fun <reified T> unwrap(resp: HttpResponse): T {
        // The body is read before the status check so that a failed call still passes the server's
        // error text to ApiException.
        val body = resp.bodyAsText()
        val status = resp.status.value
        if (status !in 200..299) {
            throw ApiException(status, body)
        }
        // T is reified, so the serializer is chosen from the caller's type argument.
        return alriNorJson.decodeFromString<T>(body)
    }
}
