package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.LogoutResponse
import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.RegisterDeviceRequest
import app.alrinor.vpn.api.dto.UserMeResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Account calls: logout-all, user info, account deletion, device registration and
// quota lookup. They use these members declared elsewhere in this class:
//   private suspend fun postNoBody(path: String): HttpResponse
//   private suspend fun getResponse(path: String, query: Map<String, String>? = null): HttpResponse
//   private suspend fun deleteResponse(path: String, query: Map<String, String>? = null): HttpResponse
//   private suspend fun unitApiResponse(response: HttpResponse): ApiResponse<Unit>
class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    override suspend fun logoutAll(): LogoutResponse {
        val r = postNoBody("api/v1/auth/logout-all")
        // The body is read before the status check so a non-2xx reply's text is carried into
        // ApiException.
        val body = r.bodyAsText()
        // Any status outside 200..299 throws, so decoding only ever runs on a success body.
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<LogoutResponse>(body)
    }

    override suspend fun userMe(): UserMeResponse {
        val r = getResponse("api/v1/user/me")
        val body = r.bodyAsText()
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<UserMeResponse>(body)
    }

    /**
     * Same path as userMe; only the HTTP method differs, so changing the path means changing both.
     */
    override suspend fun deleteAccount(): ApiResponse<Unit> =
        unitApiResponse(deleteResponse("api/v1/user/me"))

    override suspend fun registerDevice(request: RegisterDeviceRequest): ApiResponse<Unit> =
        unitApiResponse(
            httpClient.post(base + "api/v1/user/device") {
                contentType(ContentType.Application.Json)
                // The request is sent as a pre-encoded string, so the JSON content type above is
                // set by hand to match.
                setBody(alriNorJson.encodeToString(RegisterDeviceRequest.serializer(), request))
            }
        )

    override suspend fun quota(): QuotaResponse {
        val r = getResponse("api/v1/user/quota")
        val body = r.bodyAsText()
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<QuotaResponse>(body)
    }

}
