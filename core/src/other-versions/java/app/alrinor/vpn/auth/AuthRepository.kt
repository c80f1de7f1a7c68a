/*
 * Keeps the client's sign-in state in step with the server: it trades a device id for tokens,
 * signs in by email, Google, Yandex or Telegram, and clears local state on logout or account
 * deletion. Every request goes out through AlriNorApi. Every token, email, account-session flag
 * and device id is read or written through SecureStoreContract, so that store is the state the
 * methods share. The Google, Yandex, Telegram and email logins call the server first, then close
 * the outgoing account's session, then save tokens and mark an account session, so a thrown server
 * error leaves the store unchanged. ensureAuthenticated relies on that flag to tell an expired
 * account apart from a device that may authenticate on its own.
 */
package app.alrinor.vpn.auth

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
import app.alrinor.vpn.api.dto.RegisterDeviceRequest
import app.alrinor.vpn.api.dto.TelegramLoginPollRequest
import app.alrinor.vpn.api.dto.TelegramLoginStartRequest
import app.alrinor.vpn.api.dto.YandexSignInRequest
import app.alrinor.vpn.storage.SecureStoreContract
import retrofit2.HttpException

/**
 * Device + email auth. Tokens live in [SecureStoreContract].
 */
class AuthRepository(
    private val api: AlriNorApi,
    private val secureStore: SecureStoreContract,
    private val deviceInfo: DeviceInfo = DeviceInfo(),
    private val sessionCloser: () -> SignInSessionCloser = { SignInSessionCloser.None },
) : AuthGateway {

    /** Закрываем сессию исходящего аккаунта перед входом; ошибки глушим. */
    private suspend fun closeSessionOfOutgoingAccount() {
        // runCatching covers both the call to the sessionCloser factory and closeBeforeSignIn, so
        // a failure in either never stops the sign-in that follows; the factory is invoked anew on
        // each call.
        runCatching { sessionCloser().closeBeforeSignIn() }
    }

    // With an access token present it returns the stored user id, or an empty string if none is
    // stored. Without a token, a remaining account session throws AccountSessionExpiredException
    // so the user must sign in again. Only when there is neither does it authenticate as a device
    // and store the returned tokens.
    override suspend fun ensureAuthenticated(): String {
        if (secureStore.readAccessToken() != null) {
            return secureStore.readUserId().orEmpty()
        }
        // Аккаунт без access-токена: НЕ мигрируем на устройство — только повторный вход.
        if (secureStore.hasAccountSession()) {
            throw AccountSessionExpiredException()
        }
        // The same device id is sent here, in reportDevice and as fingerprintDeviceId in every
        // sign-in request until logout clears it.
        val deviceId = secureStore.getOrCreateDeviceId()
        val req = DeviceAuthRequest(
            deviceId = deviceId,
            platform = deviceInfo.platform,
            deviceModel = deviceInfo.model,
            osVersion = deviceInfo.osVersion,
            appVersion = deviceInfo.appVersion,
            hardwareId = secureStore.readHardwareId(),
        )
        val resp = api.authenticateDevice(req)
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        return resp.userId
    }

    // Best effort: runCatching discards any error from registerDevice, so callers never see a
    // failure.
    override suspend fun reportDevice() {
        runCatching {
            api.registerDevice(
                RegisterDeviceRequest(
                    deviceId = secureStore.getOrCreateDeviceId(),
                    platform = deviceInfo.platform,
                    deviceModel = deviceInfo.model,
                    osVersion = deviceInfo.osVersion,
                    appVersion = deviceInfo.appVersion,
                    hardwareId = secureStore.readHardwareId(),
                ),
            )
        }
    }

    override suspend fun refreshProfile(): UserProfile {
        val me = api.userMe()
        // Claim the stored account from /user/me only when the server marks
        // the binding as verified.
        val verifiedEmail = me.email?.trim()?.takeIf { it.isNotEmpty() && me.emailVerified }
        if (verifiedEmail != null) {
            secureStore.saveEmail(verifiedEmail)
            secureStore.markAccountSession()
        } else if (!secureStore.readEmail().isNullOrBlank()) {
            secureStore.clearEmail()
        }
        return UserProfile(me.userId, me.tier, me.planId, verifiedEmail)
    }

    // Looks only at the account-session flag, so holding device tokens alone does not count as
    // logged in.
    override fun isLoggedIn(): Boolean = secureStore.hasAccountSession()

    // True when the session flag remains but the access token is gone, the same state in which
    // ensureAuthenticated throws.
    override fun accountSessionExpired(): Boolean =
        secureStore.hasAccountSession() && secureStore.readAccessToken() == null

    override suspend fun registerEmail(email: String, password: String): OtpChallenge =
        api.emailRegister(EmailRegisterRequest(email.trim(), password)).toChallenge()

    override suspend fun verifyEmail(email: String, code: String) {
        val res = api.emailVerify(EmailVerifyRequest(email.trim(), code.trim()))
        // error throws IllegalStateException "verify_failed". The email is saved only after the
        // server confirms it, and tokens and the session flag are left untouched.
        if (!res.verified) error("verify_failed")
        secureStore.saveEmail(email.trim())
    }

    override suspend fun resendCode(): OtpChallenge = api.emailResend().toChallenge()

    override suspend fun signInWithGoogle(idToken: String, email: String?) {
        val resp = api.googleSignIn(
            GoogleSignInRequest(idToken = idToken, fingerprintDeviceId = secureStore.getOrCreateDeviceId()),
        )
        // Закрываем сессию исходящего аккаунта ДО смены токенов.
        closeSessionOfOutgoingAccount()
        // closeSessionOfOutgoingAccount has already run while the previous tokens were still
        // stored; only now are they replaced.
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.markAccountSession()
        // The email is optional, and a null or blank value leaves any stored email as it is.
        email?.trim()?.takeIf { it.isNotEmpty() }?.let(secureStore::saveEmail)
    }

    override suspend fun signInWithYandex(code: String, codeVerifier: String, redirectUri: String) {
        val resp = api.yandexSignIn(
            YandexSignInRequest(
                code = code,
                codeVerifier = codeVerifier,
                redirectUri = redirectUri,
                fingerprintDeviceId = secureStore.getOrCreateDeviceId(),
            ),
        )
        // Как и для Google: сессию исходящего аккаунта закрываем до смены токенов.
        closeSessionOfOutgoingAccount()
        // Unlike the Google path, no email is saved here, so an earlier stored email remains until
        // refreshProfile or logout changes it.
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        secureStore.markAccountSession()
    }

    override suspend fun startTelegramLogin(deviceModel: String?): TelegramLoginAttempt {
        val resp = api.telegramLoginStart(
            TelegramLoginStartRequest(
                fingerprintDeviceId = secureStore.getOrCreateDeviceId(),
                deviceModel = deviceModel,
            ),
        )
        // The nonce returned here is the value pollTelegramLogin expects.
        return TelegramLoginAttempt(resp.nonce, resp.botUrl, resp.expiresIn)
    }

    override suspend fun pollTelegramLogin(nonce: String): Boolean {
        // Неуспешный ответ — HttpException; пустое тело — `false`; иначе обычный
        // вход (тот же closeSessionOfOutgoingAccount, что для Google).
        val res = api.telegramLoginPoll(
            TelegramLoginPollRequest(nonce = nonce, fingerprintDeviceId = secureStore.getOrCreateDeviceId()),
        )
        if (!res.isSuccessful) throw HttpException(res)
        // An empty body returns false before anything is written, so polling can be repeated with
        // the same nonce.
        val body = res.body() ?: return false
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(body.accessToken, body.refreshToken, body.userId)
        secureStore.markAccountSession()
        return true
    }

    override suspend fun loginEmail(email: String, password: String) {
        val resp = api.emailLogin(EmailLoginRequest(email.trim(), password))
        // До замены токенов — симметрично Google/Yandex.
        closeSessionOfOutgoingAccount()
        secureStore.saveTokens(resp.accessToken, resp.refreshToken, resp.userId)
        // The trimmed email is stored, matching what was sent to the server.
        secureStore.saveEmail(email.trim())
        secureStore.markAccountSession()
    }

    override suspend fun requestPasswordReset(email: String): OtpChallenge =
        api.passwordResetRequest(PasswordResetRequest(email.trim())).toChallenge()

    override suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        val res = api.passwordResetConfirm(
            PasswordResetConfirmRequest(email.trim(), code.trim(), newPassword),
        )
        // No local state changes; a false ok throws IllegalStateException "reset_failed".
        if (!res.ok) error("reset_failed")
    }

    override suspend fun logout() {
        // Инвалидируем refresh-сессию на сервере; сетевой сбой не должен мешать
        // локальному выходу, поэтому глушим исключения.
        runCatching { api.logout(LogoutRequest(refreshToken = secureStore.readRefreshToken())) }
        // Local clearing runs whether or not the server logout succeeded, and it also drops the
        // device id, unlike deleteAccount.
        secureStore.clearTokens()
        secureStore.clearAccountSession()
        secureStore.clearEmail()
        secureStore.clearDeviceId()
    }

    override suspend fun deleteAccount() {
        // There is no runCatching here, so a failing server call throws before any local state is
        // cleared.
        api.deleteAccount()
        secureStore.clearTokens()
        secureStore.clearAccountSession()
        secureStore.clearEmail()
    }

    // Copies the server's challenge fields one to one into the gateway's OtpChallenge.
    private fun OtpChallengeResponse.toChallenge() = OtpChallenge(
        email = email,
        expiresIn = expiresIn,
        resendIn = resendIn,
    )
}
