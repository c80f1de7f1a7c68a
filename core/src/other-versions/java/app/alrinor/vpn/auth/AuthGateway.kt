package app.alrinor.vpn.auth

/**
 * Only isLoggedIn and accountSessionExpired are non-suspending, so they are the only members
 * callable outside a coroutine.
 */
interface AuthGateway {
    suspend fun ensureAuthenticated(): String
    suspend fun refreshProfile(): UserProfile
    suspend fun reportDevice()
    fun isLoggedIn(): Boolean

    /** Whether the account session has expired. */
    fun accountSessionExpired(): Boolean

    /** Starts email+password registration. */
    suspend fun registerEmail(email: String, password: String): OtpChallenge
    /** Confirms the email OTP code. */
    suspend fun verifyEmail(email: String, code: String)
    suspend fun resendCode(): OtpChallenge
    /** Completes Google login with the device Google ID token. */
    suspend fun signInWithGoogle(idToken: String, email: String?)
    /**
     * Completes the Yandex PKCE flow: [code] is the authorization code, [codeVerifier]
     * is the matching verifier, [redirectUri] is the authorize redirect.
     */
    suspend fun signInWithYandex(
        code: String,
        codeVerifier: String,
        redirectUri: String,
    )

    /** Starts Telegram assisted device login. */
    suspend fun startTelegramLogin(deviceModel: String?): TelegramLoginAttempt
    /**
     * Polls a pending Telegram assisted login.
     */
    suspend fun pollTelegramLogin(nonce: String): Boolean
    suspend fun loginEmail(email: String, password: String)
    suspend fun requestPasswordReset(email: String): OtpChallenge
    /**
     * Second step after requestPasswordReset, which returns the OtpChallenge: pass the same email
     * and the code together with the new password.
     */
    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String)
    suspend fun logout()

    /**
     * Permanently deletes the account.
     */
    suspend fun deleteAccount()
}
