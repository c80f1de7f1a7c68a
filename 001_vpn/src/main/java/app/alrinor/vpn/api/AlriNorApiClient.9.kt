package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.LogoutRequest
import app.alrinor.vpn.api.dto.LogoutResponse
import app.alrinor.vpn.api.dto.OkResponse
import app.alrinor.vpn.api.dto.PasswordSetConfirmRequest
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
    private val base: String,
) : AlriNorApi {
    override suspend fun passwordSetConfirm(request: PasswordSetConfirmRequest): OkResponse =
        postJson("api/v1/auth/email/password/set-confirm", request = request)
    override suspend fun logout(request: LogoutRequest): LogoutResponse =
        postJson("api/v1/auth/logout", request = request)

    // Posts the request as JSON to the base URL plus path; non-2xx statuses become ApiException.
    private suspend inline fun <reified Req : Any, reified Resp : Any> postJson(
        path: String,
        request: Req,
    ): Resp {
        // Plain concatenation with no separator added, so base must end with "/" because the paths
        // have none at the start.
        val response = httpClient.post(base + path) {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(request))
        }
        // The body is read before the status check so that error responses carry their text into
        // ApiException.
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        // A 2xx body that fails to decode surfaces as a serialization error, not as ApiException.
        return alriNorJson.decodeFromString(text)
    }
}
