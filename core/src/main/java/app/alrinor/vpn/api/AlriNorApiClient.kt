/*
 * Wraps a Ktor HttpClient to call the service's REST endpoints under one base URL, with one method
 * for each endpoint of the AlriNorApi interface. Every request URL is the normalized base joined
 * to a relative path. Request bodies are serialized with the package-level alriNorJson instance
 * and sent as JSON text, except the diagnostics upload, which is multipart. Responses follow one
 * of two contracts: methods that return a plain DTO read the body, throw ApiException with the
 * status and text on any non-2xx status, and decode otherwise; methods that return ApiResponse
 * never throw for an HTTP status and instead carry the code plus either a decoded body or the raw
 * error text. Decoding errors and Ktor transport failures still propagate as exceptions in both
 * styles.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.api.dto.ActiveSessionResponse
import app.alrinor.vpn.api.dto.AdRewardRequest
import app.alrinor.vpn.api.dto.AdRewardResponse
import app.alrinor.vpn.api.dto.AuthResponse
import app.alrinor.vpn.api.dto.BillingLinkCodeRequest
import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.CheckoutQuoteRequest
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.CheckoutResponse
import app.alrinor.vpn.api.dto.CheckoutStatusResponse
import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.DeviceAuthRequest
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.DisconnectRequest
import app.alrinor.vpn.api.dto.DisconnectResponse
import app.alrinor.vpn.api.dto.EmailLoginRequest
import app.alrinor.vpn.api.dto.EmailRegisterRequest
import app.alrinor.vpn.api.dto.EmailVerifyRequest
import app.alrinor.vpn.api.dto.EmailVerifyResponse
import app.alrinor.vpn.api.dto.GoogleSignInRequest
import app.alrinor.vpn.api.dto.LogoutRequest
import app.alrinor.vpn.api.dto.LogoutResponse
import app.alrinor.vpn.api.dto.MyDeviceListResponse
import app.alrinor.vpn.api.dto.OkResponse
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.PasswordResetConfirmRequest
import app.alrinor.vpn.api.dto.PasswordResetRequest
import app.alrinor.vpn.api.dto.PasswordSetConfirmRequest
import app.alrinor.vpn.api.dto.PlansResponse
import app.alrinor.vpn.api.dto.PushTokenRequest
import app.alrinor.vpn.api.dto.PushTokenResponse
import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import app.alrinor.vpn.api.dto.RefreshRequest
import app.alrinor.vpn.api.dto.RefreshResponse
import app.alrinor.vpn.api.dto.RegisterDeviceRequest
import app.alrinor.vpn.api.dto.RevokeDeviceResponse
import app.alrinor.vpn.api.dto.ServerListResponse
import app.alrinor.vpn.api.dto.SlotCheckoutResponse
import app.alrinor.vpn.api.dto.StartCheckoutRequest
import app.alrinor.vpn.api.dto.SubscriptionResponse
import app.alrinor.vpn.api.dto.TelegramLoginPollRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartResponse
import app.alrinor.vpn.api.dto.TrialResponse
import app.alrinor.vpn.api.dto.UserMeResponse
import app.alrinor.vpn.api.dto.VpnReportRequest
import app.alrinor.vpn.api.dto.YandexSignInRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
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

    // Normalize the base URL to guarantee a trailing slash so relative paths
    // like `api/v1/plans` can be appended to it directly.
    private val base: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, body)
        }
        return app.alrinor.vpn.api.alriNorJson.decodeFromString(body)
    }

    private suspend inline fun <reified T> apiResponse(response: HttpResponse): ApiResponse<T> {
        val code = response.status.value
        return if (code in 200..299) {
            val body = response.bodyAsText()
            ApiResponse(code, if (body.isBlank()) null else alriNorJson.decodeFromString<T>(body), null)
        } else {
            ApiResponse(code, null, response.bodyAsText())
        }
    }

    /**
     * Sends a POST with no body and no content type, for endpoints where the path alone names the
     * action, such as resend, logout-all or revoke.
     */
    private suspend fun postNoBody(path: String): HttpResponse =
        httpClient.post(base + path)

    /**
     * Builds a GET to base plus path and adds each map entry as a query parameter. With the
     * default empty map the URL is sent unchanged; params of slots to "3" produce the query
     * slots=3.
     */
    private suspend fun getResponse(path: String, params: Map<String, String> = emptyMap()): HttpResponse =
        httpClient.get(base + path) {
            for ((k, v) in params) {
                if (v != null) parameter(k, v)
            }
        }

    /**
     * Works like getResponse but for DELETE, and here values may be null: a null entry is left out
     * of the query entirely rather than sent as an empty value. deletePushToken relies on this.
     */
    private suspend fun deleteResponse(path: String, params: Map<String, String?> = emptyMap()): HttpResponse =
        httpClient.delete(base + path) {
            for ((k, v) in params) {
                if (v != null) parameter(k, v)
            }
        }

    /**
     * Adapts a response to ApiResponse<Unit> for endpoints whose success body is not needed. On
     * 2xx the body is never read and the payload is Unit. For example, 204 gives (204, Unit, null)
     * and 409 gives (409, null, reply text).
     */
    private suspend fun unitApiResponse(response: HttpResponse): ApiResponse<Unit> {
        val code = response.status.value
        return if (code in 200..299) {
            ApiResponse(code, Unit, null)
        } else {
            ApiResponse(code, null, response.bodyAsText())
        }
    }

    /**
     * Handles device authentication: the request goes out as JSON and the reply goes through
     * unwrap, so a non-2xx status throws ApiException before any decoding is attempted.
     */
    override suspend fun authenticateDevice(request: DeviceAuthRequest): AuthResponse {
        val resp = httpClient.post("${base}api/v1/auth/device") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(DeviceAuthRequest.serializer(), request))
        }
        return unwrap<AuthResponse>(resp)
    }

    /**
     * Follows the same path as authenticateDevice, with an explicit serializer for the request and
     * unwrap for the reply. Because failures throw, a 401 reaches the caller as an ApiException
     * carrying 401 and the reply text, not as a returned value.
     */
    override suspend fun refresh(request: RefreshRequest): RefreshResponse {
        val resp = httpClient.post("${base}api/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(RefreshRequest.serializer(), request))
        }
        return unwrap<RefreshResponse>(resp)
    }

    // Reads the body as text, fails on a non-2xx status, then decodes the JSON.
    private suspend inline fun <reified T> unwrap(resp: HttpResponse): T {
        // The body is read before the status check so that the error text is available to put into
        // the exception.
        val body = resp.bodyAsText()
        val status = resp.status.value
        if (status !in 200..299) {
            throw ApiException(status, body)
        }
        // Decoding is driven by the reified T, so a 2xx reply with an unexpected JSON shape throws
        // a serialization exception rather than ApiException.
        return alriNorJson.decodeFromString<T>(body)
    }

    /**
     * POST запрос с JSON-телом → JSON-ответ. Не-2xx статус превращается в [ApiException]
     * с кодом статуса и текстом ответа.
     */
    private suspend inline fun <reified Body : Any, reified Out : Any> post(
        path: String,
        body: Body,
    ): Out {
        val resp = httpClient.post(base + path) {
            contentType(ContentType.Application.Json)
            // serializer<Body>() resolves the serializer from the reified type at each call site,
            // and it throws if no serializer exists for that type.
            setBody(alriNorJson.encodeToString(kotlinx.serialization.serializer<Body>(), body))
        }
        val text = resp.bodyAsText()
        // isSuccess() accepts exactly the 200..299 range, the same test that other methods here
        // spell out by hand.
        if (!resp.status.isSuccess()) {
            throw ApiException(resp.status.value, text)
        }
        return alriNorJson.decodeFromString(kotlinx.serialization.serializer<Out>(), text)
    }

    // ── Публичные методы API ─────────────────────────────────────────────────

    override suspend fun googleSignIn(request: GoogleSignInRequest): AuthResponse =
        post("api/v1/auth/google", request)

    /**
     * Like googleSignIn above, this goes through the generic post helper, which takes its output
     * type from the declared return type AuthResponse.
     */
    override suspend fun yandexSignIn(request: YandexSignInRequest): AuthResponse =
        post("api/v1/auth/yandex", request)

    // Posts the request as JSON; a non-2xx status becomes an ApiException carrying the reply text.
    override suspend fun telegramLoginStart(request: TelegramLoginStartRequest): TelegramLoginStartResponse {
        // base is joined without a separator, so it must end with "/".
        val response = httpClient.preparePost(base + "api/v1/auth/telegram/start") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(TelegramLoginStartRequest.serializer(), request))
        }.execute()
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(TelegramLoginStartResponse.serializer(), text)
    }

    /**
     * A non-2xx status does not throw here, so the status of each poll attempt reaches the caller
     * as an ApiResponse. A 2xx reply with a blank body yields a null body rather than a decode
     * error.
     */
    override suspend fun telegramLoginPoll(request: TelegramLoginPollRequest): ApiResponse<AuthResponse> {
        val resp = httpClient.post(base + "api/v1/auth/telegram/poll") {
            contentType(ContentType.Application.Json)
            // The request is sent as already encoded JSON text.
            setBody(alriNorJson.encodeToString(TelegramLoginPollRequest.serializer(), request))
        }
        // The body is read once up front and shared by both branches.
        val text = resp.bodyAsText()
        return if (resp.status.value in 200..299) {
            val parsed = if (text.isBlank()) {
                null
            } else {
                alriNorJson.decodeFromString(AuthResponse.serializer(), text)
            }
            ApiResponse(resp.status.value, parsed, null)
        } else {
            ApiResponse(resp.status.value, null, text)
        }
    }

    /**
     * Starts email registration. The reply must decode as an OtpChallengeResponse, and any non-2xx
     * status throws ApiException with the reply text.
     */
    override suspend fun emailRegister(request: EmailRegisterRequest): OtpChallengeResponse {
        val resp = httpClient.post(base + "api/v1/auth/email/register") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(EmailRegisterRequest.serializer(), request))
        }
        val text = resp.bodyAsText()
        if (resp.status.value !in 200..299) {
            throw ApiException(resp.status.value, text)
        }
        return alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
    }

    /**
     * Submits the verification request under the same throw-on-non-2xx contract as emailRegister,
     * decoding an EmailVerifyResponse.
     */
    override suspend fun emailVerify(request: EmailVerifyRequest): EmailVerifyResponse {
        val response = httpClient.post(base + "api/v1/auth/email/verify") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(EmailVerifyRequest.serializer(), request))
        }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        return alriNorJson.decodeFromString(EmailVerifyResponse.serializer(), text)
    }

    /**
     * Resend carries no request body: postNoBody sends a bare POST, and the reply is checked and
     * decoded inside let, whose last expression is the result.
     */
    override suspend fun emailResend(): OtpChallengeResponse =
        postNoBody("api/v1/auth/email/resend").let { response ->
            val raw = response.bodyAsText()
            if (response.status.value !in 200..299) throw ApiException(response.status.value, raw)
            alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), raw)
        }

    /**
     * run only groups the statements into an expression body; its last expression, the decoded
     * AuthResponse, is the return value.
     */
    override suspend fun emailLogin(request: EmailLoginRequest): AuthResponse =
        run {
            val response = httpClient.post("${base}api/v1/auth/email/login") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(EmailLoginRequest.serializer(), request))
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, text)
            }
            alriNorJson.decodeFromString(AuthResponse.serializer(), text)
        }

    /**
     * Requests a password reset; like emailRegister, it returns an OtpChallengeResponse and throws
     * on non-2xx.
     */
    override suspend fun passwordResetRequest(request: PasswordResetRequest): OtpChallengeResponse =
        run {
            val response = httpClient.post("${base}api/v1/auth/email/password/reset-request") {
                contentType(ContentType.Application.Json)
                setBody(
                    alriNorJson.encodeToString(PasswordResetRequest.serializer(), request),
                )
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, text)
            }
            alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
        }

    /**
     * Confirms the reset. A 2xx reply must decode as OkResponse, or serialization throws.
     */
    override suspend fun passwordResetConfirm(
        request: PasswordResetConfirmRequest,
    ): OkResponse {
        val response = httpClient.post(base + "api/v1/auth/email/password/reset-confirm") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(PasswordResetConfirmRequest.serializer(), request))
        }
        val text = response.bodyAsText()
        // Any status outside 2xx is reported with the raw response body.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(OkResponse.serializer(), text)
    }

    /**
     * Bodyless POST that starts password setup. The set-request then set-confirm pair returns the
     * same types as reset-request then reset-confirm: OtpChallengeResponse first, then OkResponse.
     */
    override suspend fun passwordSetRequest(): OtpChallengeResponse {
        val response = postNoBody("api/v1/auth/email/password/set-request")
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(OtpChallengeResponse.serializer(), text)
    }

    /**
     * Delegates to postJson, whose reified types come from this declaration:
     * PasswordSetConfirmRequest in, OkResponse out.
     */
    override suspend fun passwordSetConfirm(request: PasswordSetConfirmRequest): OkResponse =
        postJson("api/v1/auth/email/password/set-confirm", request = request)
    /**
     * Logs out through postJson; a non-2xx status throws ApiException carrying the reply text.
     */
    override suspend fun logout(request: LogoutRequest): LogoutResponse =
        postJson("api/v1/auth/logout", request = request)

    // Posts the request as JSON to the base URL plus path; non-2xx statuses become ApiException.
    private suspend inline fun <reified Req : Any, reified Resp : Any> postJson(
        path: String,
        request: Req,
    ): Resp {
        val response = httpClient.post(base + path) {
            contentType(ContentType.Application.Json)
            // encodeToString(request) uses the reified Req, so it resolves the same serializer
            // that the explicit Req.serializer() calls elsewhere name directly.
            setBody(alriNorJson.encodeToString(request))
        }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, text)
        return alriNorJson.decodeFromString(text)
    }

    /**
     * Bodyless POST to logout-all, decoded as LogoutResponse with the reified decodeFromString
     * overload.
     */
    override suspend fun logoutAll(): LogoutResponse {
        val r = postNoBody("api/v1/auth/logout-all")
        val body = r.bodyAsText()
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<LogoutResponse>(body)
    }

    /**
     * GET of the current user; a non-2xx status throws before any decoding.
     */
    override suspend fun userMe(): UserMeResponse {
        val r = getResponse("api/v1/user/me")
        val body = r.bodyAsText()
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<UserMeResponse>(body)
    }

    /**
     * Deletes the account with a bare DELETE and no query parameters. The outcome comes back as
     * ApiResponse<Unit>, so only the status and, on failure, the reply text matter.
     */
    override suspend fun deleteAccount(): ApiResponse<Unit> =
        unitApiResponse(deleteResponse("api/v1/user/me"))

    /**
     * The registration reply is not decoded: any 2xx becomes an ApiResponse carrying Unit, and the
     * body is left unread.
     */
    override suspend fun registerDevice(request: RegisterDeviceRequest): ApiResponse<Unit> =
        unitApiResponse(
            httpClient.post(base + "api/v1/user/device") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(RegisterDeviceRequest.serializer(), request))
            }
        )

    /**
     * Uses the same GET-and-throw pattern as userMe, decoding a QuotaResponse.
     */
    override suspend fun quota(): QuotaResponse {
        val r = getResponse("api/v1/user/quota")
        val body = r.bodyAsText()
        if (r.status.value !in 200..299) throw ApiException(r.status.value, body)
        return alriNorJson.decodeFromString<QuotaResponse>(body)
    }

    override suspend fun myDevices(): MyDeviceListResponse {
        val response: HttpResponse = getResponse("api/v1/user/devices")
        val bodyText = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, bodyText)
        }
        return alriNorJson.decodeFromString<MyDeviceListResponse>(bodyText)
    }

    /**
     * deviceRowId is interpolated as a path segment, so id 42 targets
     * api/v1/user/devices/42/revoke. On 2xx a blank body yields a null payload, so callers must
     * handle a successful revoke that carries no data.
     */
    override suspend fun revokeMyDevice(deviceRowId: String): ApiResponse<RevokeDeviceResponse> {
        val response = postNoBody("api/v1/user/devices/$deviceRowId/revoke")
        val code = response.status.value
        return if (code in 200..299) {
            val text = response.bodyAsText()
            val data: RevokeDeviceResponse? = if (text.isBlank()) null
            else alriNorJson.decodeFromString<RevokeDeviceResponse>(text)
            ApiResponse(code = response.status.value, body = data, errorBody = null)
        } else {
            ApiResponse(code = code, body = null, errorBody = response.bodyAsText())
        }
    }

    /**
     * Reports the reward grant through ApiResponse: a non-2xx status such as 429 comes back as the
     * code plus errorBody instead of throwing.
     */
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
            val data: AdRewardResponse? = if (text.isBlank()) null
            else alriNorJson.decodeFromString<AdRewardResponse>(text)
            ApiResponse(code = response.status.value, body = data, errorBody = null)
        } else {
            ApiResponse(code = code, body = null, errorBody = response.bodyAsText())
        }
    }

    /**
     * Reads the body first, then decodes it on 2xx or throws ApiException otherwise; throw is an
     * expression in Kotlin, so it can serve as the else branch.
     */
    override suspend fun servers(): ServerListResponse {
        val r = getResponse("api/v1/vpn/servers"); val b = r.bodyAsText()
        return if (r.status.value in 200..299) alriNorJson.decodeFromString(ServerListResponse.serializer(), b)
               else throw ApiException(r.status.value, b)
    }

    /**
     * The connect outcome is returned as ApiResponse, so a refusal status reaches the caller as a
     * code plus errorBody without an exception.
     */
    override suspend fun connect(request: ConnectRequest): ApiResponse<ConnectResponse> {
        val r: HttpResponse = httpClient.post(base + "api/v1/vpn/connect") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(ConnectRequest.serializer(), request))
        }
        return if (r.status.value in 200..299) {
            val b = r.bodyAsText()
            // A blank success body yields no decoded payload
            ApiResponse(
                r.status.value,
                if (b.isBlank()) null else alriNorJson.decodeFromString(ConnectResponse.serializer(), b),
                null,
            )
        } else {
            // The error branch reads the body itself because the success branch's read is scoped
            // to that branch.
            val b = r.bodyAsText()
            ApiResponse(r.status.value, null, b)
        }
    }

    /**
     * Uses isSuccess() rather than the explicit range. The two are equivalent, so disconnect keeps
     * the same ApiResponse contract as connect.
     */
    override suspend fun disconnect(request: DisconnectRequest): ApiResponse<DisconnectResponse> {
        val response: HttpResponse = httpClient.post("${base}api/v1/vpn/disconnect") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(DisconnectRequest.serializer(), request))
        }
        val status = response.status.value
        return if (response.status.isSuccess()) {
            val text = response.bodyAsText()
            val body = if (text.isBlank()) null else alriNorJson.decodeFromString(DisconnectResponse.serializer(), text)
            ApiResponse(code = status, body = body, errorBody = null)
        } else {
            ApiResponse(code = status, body = null, errorBody = response.bodyAsText())
        }
    }

    /**
     * Unlike connect and disconnect, this throws ApiException on a non-2xx status instead of
     * returning an ApiResponse.
     */
    override suspend fun activeSession(): ActiveSessionResponse {
        val response = getResponse("api/v1/vpn/session/active")
        val text = response.bodyAsText()
        return if (response.status.isSuccess()) {
            alriNorJson.decodeFromString(ActiveSessionResponse.serializer(), text)
        } else {
            throw ApiException(response.status.value, text)
        }
    }

    /**
     * The report reply is discarded on success through unitApiResponse; only the status matters.
     */
    override suspend fun report(request: VpnReportRequest): ApiResponse<Unit> =
        unitApiResponse(
            httpClient.post(base + "api/v1/vpn/report") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(VpnReportRequest.serializer(), request))
            },
        )

    /**
     * Fetches the plan list with a GET and decodes it into a PlansResponse.
     */
    override suspend fun plans(): PlansResponse {
        val response = getResponse("api/v1/billing/plans")
        val text = response.bodyAsText()
        // Any status outside 2xx is reported with the raw response body.
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(PlansResponse.serializer(), text)
    }

    /**
     * Posts the link-code request as JSON; it throws on non-2xx and decodes a
     * BillingLinkCodeResponse otherwise.
     */
    override suspend fun createBillingLinkCode(request: BillingLinkCodeRequest): BillingLinkCodeResponse {
        val response = httpClient
            .post(base + "api/v1/billing/link-code") {
                contentType(ContentType.Application.Json)
                setBody(alriNorJson.encodeToString(BillingLinkCodeRequest.serializer(), request))
            }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString(BillingLinkCodeResponse.serializer(), text)
    }

  /**
   * Reads the body once as raw text and decodes it with the reified overload, which takes
   * CheckoutQuoteResponse from the function's return type.
   */
  override suspend fun quoteCheckout(request: CheckoutQuoteRequest): CheckoutQuoteResponse {
    val res =
      httpClient.post("${base}api/v1/billing/quote") {
        contentType(ContentType.Application.Json)
        setBody(alriNorJson.encodeToString(request))
      }
    val raw = res.bodyAsText()
    if (!res.status.isSuccess()) throw ApiException(res.status.value, raw)
    return alriNorJson.decodeFromString(raw)
  }

  /**
   * Subscription GET under the same throw-on-failure contract as quoteCheckout.
   */
  override suspend fun subscription(): SubscriptionResponse {
    val res = getResponse("api/v1/billing/subscription")
    val raw = res.bodyAsText()
    if (!res.status.isSuccess()) throw ApiException(res.status.value, raw)
    return alriNorJson.decodeFromString(raw)
  }

  /**
   * Starts a trial with a bare POST. The failure check runs first and returns early with the reply
   * text. Only a 2xx reaches the decode, where a blank body gives a null payload.
   */
  override suspend fun startTrial(): ApiResponse<TrialResponse> {
    val res = postNoBody("api/v1/billing/trial")
    // A failed call hands back the raw reply text instead of a decoded body.
    if (!res.status.isSuccess()) {
      return ApiResponse(res.status.value, null, res.bodyAsText())
    }
    val raw = res.bodyAsText()
    return ApiResponse(
      res.status.value,
      if (raw.isBlank()) null else alriNorJson.decodeFromString<TrialResponse>(raw),
      null,
    )
  }

    /**
     * Posts the checkout request as JSON and decodes the reply into an ApiResponse.
     * A 2xx reply carries the decoded body (null when blank); any other status carries the raw text.
     */
    override suspend fun startCheckout(request: StartCheckoutRequest): ApiResponse<CheckoutResponse> {
        val resp = httpClient.post("${base}api/v1/billing/checkout") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(StartCheckoutRequest.serializer(), request))
        }
        val code = resp.status.value
        return if (code in 200..299) {
            val text = resp.bodyAsText()
            val body = if (text.isBlank()) null else alriNorJson.decodeFromString(CheckoutResponse.serializer(), text)
            ApiResponse(code, body, null)
        } else {
            ApiResponse(code, null, resp.bodyAsText())
        }
    }

    // Non-2xx responses are returned with the raw body text instead of throwing.
    override suspend fun startSlotCheckout(request: StartCheckoutRequest): ApiResponse<SlotCheckoutResponse> {
        // Posts to the same checkout path, with the same request type, as startCheckout; only the
        // decoded reply type, SlotCheckoutResponse, differs.
        val response = httpClient.post(base + "api/v1/billing/checkout") {
            contentType(ContentType.Application.Json)
            setBody(alriNorJson.encodeToString(request))
        }
        if (response.status.value in 200..299) {
            val bodyText = response.bodyAsText()
            val raw = if (bodyText.isBlank()) null else alriNorJson.decodeFromString<SlotCheckoutResponse>(bodyText)
            return ApiResponse(response.status.value, raw, null)
        }
        return ApiResponse(response.status.value, null, response.bodyAsText())
    }

    /**
     * slots is turned into text and sent as a query parameter, so 2 becomes slots=2 on the quote
     * path. A non-2xx status throws ApiException.
     */
    override suspend fun deviceSlotQuote(slots: Int): DeviceSlotQuoteResponse {
        val response = getResponse(
            path = "api/v1/billing/device-slots/quote",
            params = mapOf("slots" to slots.toString())
        )
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, body)
        return alriNorJson.decodeFromString(body)
    }

    /**
     * linkCode becomes the last path segment, so code abc queries api/v1/billing/checkout/abc. A
     * non-2xx status throws ApiException.
     */
    override suspend fun checkoutStatus(linkCode: String): CheckoutStatusResponse {
        val response = getResponse("api/v1/billing/checkout/$linkCode")
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) throw ApiException(response.status.value, body)
        return alriNorJson.decodeFromString(body)
    }

    // Reads the body, throws ApiException on a non-2xx status, otherwise decodes it as JSON.
    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw ApiException(response.status.value, text)
        }
        return alriNorJson.decodeFromString<T>(text)
    }

    // ── Referrals ───────────────────────────────────────────────────────────

    override suspend fun referralSummary(): ReferralSummaryResponse =
        parse(getResponse("api/v1/referral"))

    /**
     * Bodyless POST whose reply decodes into the same ReferralSummaryResponse type as the summary
     * GET above.
     */
    override suspend fun createReferralCode(): ReferralSummaryResponse =
        parse(postNoBody("api/v1/referral/code"))

    // ── Push notifications ──────────────────────────────────────────────────
    // Registers/removes a device push token. A non-2xx reply surfaces as
    // ApiException.

    override suspend fun registerPushToken(request: PushTokenRequest): PushTokenResponse =
        parse(
            httpClient.post(base + "api/v1/user/push-token") {
                contentType(ContentType.Application.Json)
                // The request is encoded before the call; parse then either throws on non-2xx or
                // decodes a PushTokenResponse.
                setBody(alriNorJson.encodeToString(PushTokenRequest.serializer(), request))
            },
        )

    /**
     * Removes a push token through DELETE, with platform and token as query parameters.
     * deleteResponse drops a null token, so a platform of android with a null token sends only
     * platform=android.
     */
    override suspend fun deletePushToken(
        platform: String,
        token: String?,
    ): PushTokenResponse =
        parse(
            deleteResponse(
                "api/v1/user/push-token",
                mapOf("platform" to platform, "token" to token),
            ),
        )

    // Uploads a gzipped diagnostics log as multipart form data and turns the
    // server reply into an ApiResponse.
    override suspend fun sendDiagnostics(
        header: String,
        fileName: String,
        gzippedLog: ByteArray,
    ): ApiResponse<Unit> = unitApiResponse(
        httpClient.submitFormWithBinaryData(
            url = base + "api/v1/support/diagnostics",
            formData = formData {
                // The header string goes in a plain text part named text.
                append("text", header)
                // The log bytes form a part named file and are labeled application/gzip. The bytes
                // are sent as given, so the caller must already have gzipped them.
                append("file", gzippedLog, Headers.build {
                    append(HttpHeaders.ContentType, "application/gzip")
                    // Content-Disposition carries fileName in quotes as the part's file name.
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            },
        ),
    )

}
