package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.AdRewardRequest
import app.alrinor.vpn.api.dto.AdRewardResponse
import app.alrinor.vpn.api.dto.MyDeviceListResponse
import app.alrinor.vpn.api.dto.RevokeDeviceResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Ktor-backed implementation of [AlriNorApi].
 */
class AlriNorApiClient(
    private val httpClient: HttpClient,
    private val base: String,
) : AlriNorApi {

    override suspend fun myDevices(): MyDeviceListResponse {
        val response: HttpResponse = getResponse("api/v1/user/devices")
        val bodyText = response.bodyAsText()
        // Unlike the other calls, a non-2xx status throws rather than returning ApiResponse. The
        // body is read first so the error text goes into the exception.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, bodyText)
        }
        return alriNorJson.decodeFromString<MyDeviceListResponse>(bodyText)
    }

    override suspend fun revokeMyDevice(deviceRowId: String): ApiResponse<RevokeDeviceResponse> {
        val response = postNoBody("api/v1/user/devices/$deviceRowId/revoke")
        val code = response.status.value
        return if (code in 200..299) {
            val text = response.bodyAsText()
            // A 2xx reply with a blank body gives null data instead of failing to decode.
            val data: RevokeDeviceResponse? = if (text.isBlank()) null
            else alriNorJson.decodeFromString<RevokeDeviceResponse>(text)
            ApiResponse(httpStatus = response.status.value, data = data, rawBody = null)
        } else {
            ApiResponse(httpStatus = code, data = null, rawBody = response.bodyAsText())
        }
    }

    override suspend fun grantAdReward(request: AdRewardRequest): ApiResponse<AdRewardResponse> {
        val path = "api/v1/ads/reward"
        // Encoded with alriNorJson before sending, so the body is sent as a JSON string.
        val bodyStr = alriNorJson.encodeToString(AdRewardRequest.serializer(), request)
        val response = httpClient.post("$base$path") {
            contentType(ContentType.Application.Json)
            setBody(bodyStr)
        }
        val code = response.status.value
        return if (code in 200..299) {
            val text = response.bodyAsText()
            // A blank 2xx body yields null data rather than a decode error.
            val data: AdRewardResponse? = if (text.isBlank()) null
            else alriNorJson.decodeFromString<AdRewardResponse>(text)
            ApiResponse(httpStatus = response.status.value, data = data, rawBody = null)
        } else {
            ApiResponse(httpStatus = code, data = null, rawBody = response.bodyAsText())
        }
    }

    private suspend fun getResponse(
        path: String,
        queryParams: Map<String, String>? = null,
    ): HttpResponse {
        // Paths carry no leading slash and are appended to base as is, so base must end with "/":
        // base "x/" plus "api/v1/user/devices" gives "x/api/v1/user/devices".
        return httpClient.get("$base$path") {
            queryParams?.forEach { (k, v) -> parameter(k, v) }
        }
    }

    private suspend fun postNoBody(path: String): HttpResponse {
        return httpClient.post("$base$path") { setBody("") }
    }
}
