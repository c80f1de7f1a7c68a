/*
 * Declares the suspend contract for every server call the client makes, grouped into auth,
 * devices, VPN sessions, billing and push. Each method takes a request DTO, a few plain values or
 * nothing at all. It returns either a DTO directly or a result wrapped in ApiResponse. The
 * interface holds no state and sets no call order of its own, and callers must invoke it from a
 * coroutine. Default argument values are declared only here because Kotlin forbids overrides from
 * redeclaring them, so every implementation inherits these defaults.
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

interface AlriNorApi {
    // Блок 1: Auth

    suspend fun authenticateDevice(
        request: DeviceAuthRequest,
    ): AuthResponse

    suspend fun refresh(
        request: RefreshRequest,
    ): RefreshResponse

    suspend fun googleSignIn(
        request: GoogleSignInRequest,
    ): AuthResponse

    suspend fun yandexSignIn(
        request: YandexSignInRequest,
    ): AuthResponse

    suspend fun telegramLoginStart(
        request: TelegramLoginStartRequest,
    ): TelegramLoginStartResponse

    /**
     * Unlike telegramLoginStart, this returns its AuthResponse inside ApiResponse, so a caller
     * reaches it only through that wrapper.
     */
    suspend fun telegramLoginPoll(
        request: TelegramLoginPollRequest,
    ): ApiResponse<AuthResponse>

    suspend fun emailRegister(
        request: EmailRegisterRequest,
    ): OtpChallengeResponse

    suspend fun emailVerify(
        request: EmailVerifyRequest,
    ): EmailVerifyResponse

    /**
     * Takes no request, so nothing in this signature names what is being resent.
     */
    suspend fun emailResend(): OtpChallengeResponse

    suspend fun emailLogin(
        request: EmailLoginRequest,
    ): AuthResponse

    suspend fun passwordResetRequest(
        request: PasswordResetRequest,
    ): OtpChallengeResponse

    suspend fun passwordResetConfirm(
        request: PasswordResetConfirmRequest,
    ): OkResponse

    suspend fun passwordSetRequest(): OtpChallengeResponse

    suspend fun passwordSetConfirm(
        request: PasswordSetConfirmRequest,
    ): OkResponse

    suspend fun logout(
        request: LogoutRequest,
    ): LogoutResponse

    suspend fun logoutAll(): LogoutResponse

    suspend fun userMe(): UserMeResponse

    /**
     * Returns ApiResponse<Unit>, so the only outcome a caller sees is what the wrapper itself
     * carries.
     */
    suspend fun deleteAccount(): ApiResponse<Unit>

    // Блок 2: Devices

    suspend fun registerDevice(
        request: RegisterDeviceRequest,
    ): ApiResponse<Unit>

    suspend fun quota(): QuotaResponse

    suspend fun myDevices(): MyDeviceListResponse

    /**
     * deviceRowId is a plain String passed straight through, and this signature does no check for
     * empty or blank ids.
     */
    suspend fun revokeMyDevice(
        deviceRowId: String,
    ): ApiResponse<RevokeDeviceResponse>

    suspend fun grantAdReward(
        request: AdRewardRequest,
    ): ApiResponse<AdRewardResponse>

    // Блок 3: VPN

    suspend fun servers(): ServerListResponse

    suspend fun connect(
        request: ConnectRequest,
    ): ApiResponse<ConnectResponse>

    suspend fun disconnect(
        request: DisconnectRequest,
    ): ApiResponse<DisconnectResponse>

    suspend fun activeSession(): ActiveSessionResponse

    suspend fun report(
        request: VpnReportRequest,
    ): ApiResponse<Unit>

    // Блок 4: Billing

    suspend fun plans(): PlansResponse

    suspend fun createBillingLinkCode(
        request: BillingLinkCodeRequest,
    ): BillingLinkCodeResponse

    suspend fun quoteCheckout(
        request: CheckoutQuoteRequest,
    ): CheckoutQuoteResponse

    suspend fun subscription(): SubscriptionResponse

    suspend fun startTrial(): ApiResponse<TrialResponse>

    /**
     * Shares StartCheckoutRequest with startSlotCheckout, and at this level only the return type
     * tells the two apart: CheckoutResponse here versus SlotCheckoutResponse there.
     */
    suspend fun startCheckout(
        request: StartCheckoutRequest,
    ): ApiResponse<CheckoutResponse>

    suspend fun startSlotCheckout(
        request: StartCheckoutRequest,
    ): ApiResponse<SlotCheckoutResponse>

    /**
     * slots defaults to 1, so deviceSlotQuote() asks about a single slot. The Int is not
     * range-checked here, so zero or negative values reach the implementation unchanged.
     */
    suspend fun deviceSlotQuote(
        slots: Int = 1,
    ): DeviceSlotQuoteResponse

    /**
     * linkCode is a bare String, and nothing in the interface ties it to the value returned by
     * createBillingLinkCode.
     */
    suspend fun checkoutStatus(
        linkCode: String,
    ): CheckoutStatusResponse

    /**
     * Returns the same ReferralSummaryResponse type as createReferralCode, so reading the summary
     * and creating a code are handled with one result type.
     */
    suspend fun referralSummary(): ReferralSummaryResponse

    suspend fun createReferralCode(): ReferralSummaryResponse

    // Блок Push

    suspend fun registerPushToken(
        request: PushTokenRequest,
    ): PushTokenResponse

    /**
     * Takes a header, a file name and a ByteArray instead of a request DTO. The bytes are typed
     * only as ByteArray, so their format is whatever the caller supplies.
     */
    suspend fun sendDiagnostics(
        header: String,
        fileName: String,
        gzippedLog: ByteArray,
    ): ApiResponse<Unit>

    /**
     * With both defaults, deletePushToken() sends platform "android" and a null token. A caller
     * changes either value only by passing it explicitly.
     */
    suspend fun deletePushToken(
        platform: String = "android",
        token: String? = null,
    ): PushTokenResponse

}
