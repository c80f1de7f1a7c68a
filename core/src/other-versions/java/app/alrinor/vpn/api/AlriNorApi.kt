/*
 * Declares the Retrofit endpoints for authentication, account, quota, VPN sessions, billing,
 * referrals and push tokens, with paths relative to the base URL of whichever Retrofit instance
 * builds it. Methods that return a plain body type throw an HttpException on a non-2xx status, so
 * callers must catch it. Methods that return Response<T> hand back the status and body as a value,
 * and callers branch on the status code themselves.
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
import app.alrinor.vpn.api.dto.ConnectRequest
import app.alrinor.vpn.api.dto.ConnectResponse
import app.alrinor.vpn.api.dto.DeviceAuthRequest
import app.alrinor.vpn.api.dto.DisconnectRequest
import app.alrinor.vpn.api.dto.DisconnectResponse
import app.alrinor.vpn.api.dto.EmailLoginRequest
import app.alrinor.vpn.api.dto.EmailRegisterRequest
import app.alrinor.vpn.api.dto.EmailVerifyRequest
import app.alrinor.vpn.api.dto.EmailVerifyResponse
import app.alrinor.vpn.api.dto.GoogleSignInRequest
import app.alrinor.vpn.api.dto.LogoutRequest
import app.alrinor.vpn.api.dto.LogoutResponse
import app.alrinor.vpn.api.dto.OkResponse
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.PasswordResetConfirmRequest
import app.alrinor.vpn.api.dto.PasswordResetRequest
import app.alrinor.vpn.api.dto.PlansResponse
import app.alrinor.vpn.api.dto.PushTokenRequest
import app.alrinor.vpn.api.dto.PushTokenResponse
import app.alrinor.vpn.api.dto.QuotaResponse
import app.alrinor.vpn.api.dto.ReferralSummaryResponse
import app.alrinor.vpn.api.dto.RefreshRequest
import app.alrinor.vpn.api.dto.RefreshResponse
import app.alrinor.vpn.api.dto.RegisterDeviceRequest
import app.alrinor.vpn.api.dto.ServerListResponse
import app.alrinor.vpn.api.dto.SubscriptionResponse
import app.alrinor.vpn.api.dto.TelegramLoginPollRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartResponse
import app.alrinor.vpn.api.dto.UserMeResponse
import app.alrinor.vpn.api.dto.VpnReportRequest
import app.alrinor.vpn.api.dto.YandexSignInRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AlriNorApi {
    /**
     * Device authentication and each sign-in call below resolve to the same AuthResponse type, so
     * one code path can handle the result whichever login method was used.
     */
    @POST("api/v1/auth/device")
    suspend fun authenticateDevice(@Body request: DeviceAuthRequest): AuthResponse

    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): RefreshResponse

    @POST("api/v1/auth/google")
    suspend fun googleSignIn(@Body request: GoogleSignInRequest): AuthResponse

    @POST("api/v1/auth/yandex")
    suspend fun yandexSignIn(@Body request: YandexSignInRequest): AuthResponse

    @POST("api/v1/auth/telegram/start")
    suspend fun telegramLoginStart(@Body request: TelegramLoginStartRequest): TelegramLoginStartResponse

    /**
     * Unlike telegramLoginStart, this wraps its result in Response, so a non-2xx status comes back
     * as a value to inspect rather than a thrown exception, and body() is null in that case.
     */
    @POST("api/v1/auth/telegram/poll")
    suspend fun telegramLoginPoll(@Body request: TelegramLoginPollRequest): Response<AuthResponse>

    /**
     * Register, resend and password reset request all answer with an OtpChallengeResponse, while
     * verify and reset confirm finish their respective flows.
     */
    @POST("api/v1/auth/email/register")
    suspend fun emailRegister(@Body request: EmailRegisterRequest): OtpChallengeResponse

    @POST("api/v1/auth/email/verify")
    suspend fun emailVerify(@Body request: EmailVerifyRequest): EmailVerifyResponse

    @POST("api/v1/auth/email/resend")
    suspend fun emailResend(): OtpChallengeResponse

    @POST("api/v1/auth/email/login")
    suspend fun emailLogin(@Body request: EmailLoginRequest): AuthResponse

    @POST("api/v1/auth/email/password/reset-request")
    suspend fun passwordResetRequest(@Body request: PasswordResetRequest): OtpChallengeResponse

    @POST("api/v1/auth/email/password/reset-confirm")
    suspend fun passwordResetConfirm(@Body request: PasswordResetConfirmRequest): OkResponse

    @POST("api/v1/auth/logout")
    suspend fun logout(@Body request: LogoutRequest): LogoutResponse

    @GET("api/v1/user/me")
    suspend fun userMe(): UserMeResponse

    /**
     * Deletion and device registration return Response<Unit>, so the caller judges success from
     * the status code alone and no body is read.
     */
    @DELETE("api/v1/user/me")
    suspend fun deleteAccount(): Response<Unit>

    @POST("api/v1/user/device")
    suspend fun registerDevice(@Body request: RegisterDeviceRequest): Response<Unit>

    @GET("api/v1/user/quota")
    suspend fun quota(): QuotaResponse

    /**
     * Wrapped in Response so a rejected reward reaches the caller as a status to check rather than
     * as an exception.
     */
    @POST("api/v1/ads/reward")
    suspend fun grantAdReward(@Body request: AdRewardRequest): Response<AdRewardResponse>

    @GET("api/v1/vpn/servers")
    suspend fun servers(): ServerListResponse

    /**
     * Connect and disconnect are wrapped in Response so each failure status can be handled by its
     * code, and a parsed body is present only on a 2xx status.
     */
    @POST("api/v1/vpn/connect")
    suspend fun connect(@Body request: ConnectRequest): Response<ConnectResponse>

    @POST("api/v1/vpn/disconnect")
    suspend fun disconnect(@Body request: DisconnectRequest): Response<DisconnectResponse>

    @GET("api/v1/vpn/session/active")
    suspend fun activeSession(): ActiveSessionResponse

    /**
     * Returns Response<Unit>, so the outcome of a report is known only from its status code.
     */
    @POST("api/v1/vpn/report")
    suspend fun report(@Body request: VpnReportRequest): Response<Unit>

    @GET("api/v1/billing/plans")
    suspend fun plans(): PlansResponse

    @POST("api/v1/billing/link-code")
    suspend fun createBillingLinkCode(@Body request: BillingLinkCodeRequest): BillingLinkCodeResponse

    @POST("api/v1/billing/quote")
    suspend fun quoteCheckout(@Body request: CheckoutQuoteRequest): CheckoutQuoteResponse

    @GET("api/v1/billing/subscription")
    suspend fun subscription(): SubscriptionResponse

    @GET("api/v1/referral")
    suspend fun referralSummary(): ReferralSummaryResponse

    /**
     * Creating a code returns the same summary type as the GET above, so the result can stand in
     * for a fresh referralSummary call.
     */
    @POST("api/v1/referral/code")
    suspend fun createReferralCode(): ReferralSummaryResponse

    @POST("api/v1/user/push-token")
    suspend fun registerPushToken(@Body request: PushTokenRequest): PushTokenResponse

    /**
     * With the defaults this sends platform=android, and because Retrofit drops null query
     * parameters, a null token leaves the request carrying only the platform.
     */
    @DELETE("api/v1/user/push-token")
    suspend fun deletePushToken(
        @Query("platform") platform: String = "android",
        @Query("token") token: String? = null,
    ): PushTokenResponse
}
