package app.alrinor.vpn.auth

import app.alrinor.vpn.api.ApiException
import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.DeviceAuthRequest
import app.alrinor.vpn.api.dto.EmailLoginRequest
import app.alrinor.vpn.api.dto.EmailRegisterRequest
import app.alrinor.vpn.api.dto.EmailVerifyRequest
import app.alrinor.vpn.api.dto.GoogleSignInRequest
import app.alrinor.vpn.api.dto.LogoutRequest
import app.alrinor.vpn.api.dto.OtpChallengeResponse
import app.alrinor.vpn.api.dto.PasswordResetConfirmRequest
import app.alrinor.vpn.api.dto.PasswordResetRequest
import app.alrinor.vpn.api.dto.PasswordSetConfirmRequest
import app.alrinor.vpn.api.dto.RegisterDeviceRequest
import app.alrinor.vpn.api.dto.TelegramLoginPollRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartRequest
import app.alrinor.vpn.api.dto.YandexSignInRequest
import app.alrinor.vpn.storage.SecureStoreContract

/**
 * Аутентификация устройства и аккаунта на backend.
 *
 * В `SecureStore` хранятся `device_id`, access- и refresh-токены, user_id и email.
 */

class AuthRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
    private val deviceInfo: DeviceInfo = DeviceInfo(),
    /** Закрывает сессию текущего аккаунта перед входом в другой. */
    private val sessionCloser: () -> SignInSessionCloser = { SignInSessionCloser.None },
) : AuthGateway {

    /**
     * Перед входом в новый аккаунт закрывает сессию предыдущего; сбой при
     * этом вход не прерывает.
     */
    private suspend fun closeSessionOfOutgoingAccount() {
        // The closer is built on each call, and a failure while building it is swallowed too.
        runCatching { sessionCloser().closeBeforeSignIn() }
    }

    /**
     * Гарантирует, что в SecureStore лежат токены. Если access-токен есть —
     * возвращает сохранённый user_id; иначе авторизует устройство и
     * возвращает user_id из ответа.
     */
    override suspend fun ensureAuthenticated(): String {
        // Only presence is checked, not expiry. If no user_id was saved, an empty string is
        // returned.
        secureStore.readAccessToken()?.let { return secureStore.readUserId().orEmpty() }
        // Сессия аккаунта есть, а токена нет — авторизация устройства
        // запрещена, нужен повторный вход пользователем.
        if (secureStore.hasAccountSession()) {
            throw AccountSessionExpiredException()
        }
        // Device auth runs only with no access token and no account session.
        val deviceId = secureStore.getOrCreateDeviceId()
        val response = api.authenticateDevice(
            DeviceAuthRequest(
                deviceId = deviceId,
                platform = deviceInfo.platform?.wire,
                deviceModel = deviceInfo.model,
                osVersion = deviceInfo.osVersion,
                appVersion = deviceInfo.appVersion,
                hardwareId = secureStore.readHardwareId(),
                // Поле отправляется только для тестового стенда, иначе null.
                testLab = if (deviceInfo.testLab) true else null,
            )
        )
        secureStore.saveTokens(response.accessToken, response.refreshToken, response.userId)
        return response.userId
    }

    /**
     * Отчёт о версии и модели устройства. Best-effort: при ошибке молча
     * пропускаем.
     */
    override suspend fun reportDevice() {
        runCatching {
            api.registerDevice(
                RegisterDeviceRequest(
                    deviceId = secureStore.getOrCreateDeviceId(),
                    platform = deviceInfo.platform?.wire,
                    model = deviceInfo.model,
                    osVersion = deviceInfo.osVersion,
                    appVersion = deviceInfo.appVersion,
                    hardwareId = secureStore.readHardwareId(),
                )
            )
        }
        // Ошибки игнорируем — это фоновый отчёт.
    }

    // Reflects only the session flags, so it stays true after the access token is gone; see
    // accountSessionExpired. A device session counts once the user chose to go on without an
    // account.
    override fun isLoggedIn(): Boolean = secureStore.hasAccountSession() || secureStore.hasDeviceSession()

    override suspend fun continueWithoutAccount() {
        ensureAuthenticated()
        secureStore.markDeviceSession()
    }

    /** Сессия аккаунта отмечена, но access-токена уже нет. */
    override fun accountSessionExpired(): Boolean =
        secureStore.hasAccountSession() && secureStore.readAccessToken() == null

    override suspend fun registerEmail(email: String, password: String): OtpChallenge {
        // Из истёкшей сессии аккаунта не регистрируемся — сначала чистим её.
        if (accountSessionExpired()) forgetAccountLocally()
        // Нужен токен (получаем через device-auth, если его нет).
        ensureAuthenticated()
        val resp = api.emailRegister(
            EmailRegisterRequest(email = email.trim(), password = password),
        )
        return resp.toChallenge()
    }

    override suspend fun verifyEmail(email: String, code: String) {
        val resp = api.emailVerify(EmailVerifyRequest(email = email.trim(), code = code.trim()))
        // On failure this throws IllegalStateException("verify_failed") and the email is not
        // saved.
        if (!resp.verified) error("verify_failed")
        secureStore.saveEmail(email.trim())
        // No new tokens are saved here: the device tokens from registerEmail now count as the
        // account session.
        secureStore.markAccountSession()
    }

    override suspend fun resendCode(): OtpChallenge = api.emailResend().toChallenge()

    override suspend fun signInWithGoogle(idToken: String, email: String?) {
        val resp = api.googleSignIn(
            GoogleSignInRequest(idToken = idToken, deviceId = secureStore.getOrCreateDeviceId()),
        )
        // Сессия прежнего аккаунта закрывается до записи новых токенов.
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.markAccountSession()
        // Email сохраняем, только если он не пуст.
        email?.trim()?.takeIf { it.isNotEmpty() }?.let(secureStore::saveEmail)
    }

    override suspend fun signInWithYandex(code: String, codeVerifier: String, redirectUri: String) {
        val resp = api.yandexSignIn(
            YandexSignInRequest(
                code = code,
                codeVerifier = codeVerifier,
                redirectUri = redirectUri,
                deviceId = secureStore.getOrCreateDeviceId(),
            ),
        )
        // Сессия прежнего аккаунта закрывается до записи новых токенов.
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.markAccountSession()
    }

    override suspend fun startTelegramLogin(deviceModel: String?): TelegramLoginAttempt {
        val resp = api.telegramLoginStart(
            TelegramLoginStartRequest(
                deviceId = secureStore.getOrCreateDeviceId(),
                deviceModel = deviceModel,
            ),
        )
        return TelegramLoginAttempt(
            nonce = resp.nonce,
            botUrl = resp.botUrl,
            expiresInSeconds = resp.expiresIn,
        )
    }

    override suspend fun pollTelegramLogin(nonce: String): Boolean {
        val raw = api.telegramLoginPoll(
            TelegramLoginPollRequest(
                nonce = nonce,
                deviceId = secureStore.getOrCreateDeviceId(),
            ),
        )
        // A non-2xx reply becomes ApiException with the HTTP code and error body (empty if
        // absent), so a failed poll is never mistaken for "still waiting".
        if (!raw.isSuccessful) throw ApiException(raw.code, raw.errorBody.orEmpty())
        val resp = raw.body ?: return false // тела нет — ещё ждём подтверждения
        // Сессия прежнего аккаунта закрывается до записи новых токенов.
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.markAccountSession()
        return true
    }

    override suspend fun loginEmail(email: String, password: String) {
        val resp = api.emailLogin(EmailLoginRequest(email = email.trim(), password = password))
        // Сессия прежнего аккаунта закрывается до записи новых токенов.
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.saveEmail(email.trim())
        secureStore.markAccountSession()
    }

    override suspend fun requestPasswordReset(email: String): OtpChallenge =
        api.passwordResetRequest(PasswordResetRequest(email = email.trim())).toChallenge()

    override suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        val resp = api.passwordResetConfirm(
            PasswordResetConfirmRequest(email = email.trim(), code = code.trim(), newPassword = newPassword),
        )
        if (!resp.ok) error("reset_failed")
    }

    override suspend fun requestPasswordSet(): OtpChallenge =
        api.passwordSetRequest().toChallenge()

    override suspend fun confirmPasswordSet(code: String, newPassword: String) {
        val resp = api.passwordSetConfirm(
            PasswordSetConfirmRequest(code = code.trim(), newPassword = newPassword),
        )
        if (!resp.ok) error("password_set_failed")
    }

    override suspend fun logout() {
        // The refresh token may be null; any failure of the call is ignored.
        runCatching { api.logout(LogoutRequest(refreshToken = secureStore.readRefreshToken())) }
        // Локально сбрасываем даже если сервер вернул ошибку, включая device_id.
        forgetAccountLocally()
    }

    override suspend fun logoutAll() {
        // Unlike logout, a server error propagates here and local state is kept.
        api.logoutAll()
        forgetAccountLocally()
    }

    /** Чистит локальную идентичность аккаунта. */
    private fun forgetAccountLocally() {
        secureStore.clearTokens()
        secureStore.clearAccountSession()
        secureStore.clearDeviceSession()
        secureStore.clearEmail()
        // The next ensureAuthenticated creates a new device_id and runs device auth again.
        secureStore.clearDeviceId()
    }

    override suspend fun deleteAccount() {
        // Local data is cleared only after the server confirms deletion; on error everything
        // stays.
        api.deleteAccount()
        secureStore.clearTokens()
        secureStore.clearAccountSession()
        secureStore.clearDeviceSession()
        secureStore.clearEmail()
        secureStore.clearDeviceId()
    }

    override suspend fun refreshProfile(): UserProfile? {
        val dto = api.userMe()
        // Сохраняем только непустую подтверждённую почту и отмечаем сессию
        // аккаунта; иначе ранее сохранённую почту стираем.
        val verifiedEmail = dto.email?.trim()?.takeIf { it.isNotEmpty() && dto.emailVerified }
        if (verifiedEmail != null) {
            secureStore.saveEmail(verifiedEmail)
            // A verified email turns a device-only session into an account session.
            secureStore.markAccountSession()
        } else if (!secureStore.readEmail().isNullOrBlank()) {
            // Stored email is cleared only when one is present, so a blank value is not rewritten.
            secureStore.clearEmail()
        }
        return UserProfile(
            userId = dto.userId,
            tier = dto.tier,
            planId = dto.planId,
            email = verifiedEmail,
            emailVerified = dto.emailVerified && !dto.email.isNullOrBlank(),
            hasPassword = dto.hasPassword,
        )
    }

    // Maps the server's seconds fields unchanged.
    private fun OtpChallengeResponse.toChallenge() = OtpChallenge(
        email = email,
        expiresInSeconds = expiresIn,
        resendInSeconds = resendIn,
    )
}
