package app.alrinor.vpn.auth

/**
 * Owns the shared session. VPN, account and key features consume this instead of
 * implementing their own sign-in.
 */
interface AuthGateway {
    /** Returns the current session token, authenticating first if needed. */
    suspend fun ensureAuthenticated(): String?

    suspend fun refreshProfile(): UserProfile?

    suspend fun reportDevice()

    /**
     * Not a suspend function, so callers can check it outside a coroutine.
     */
    fun isLoggedIn(): Boolean

    /** True once the server has ended this account's session. */
    fun accountSessionExpired(): Boolean

    /** Signs the device in without an account and keeps that as the session until logout. */
    suspend fun continueWithoutAccount()

    // ---- Email + password signup (OTP-verified) ----
    // registerEmail -> requests a verification code for the address.
    // verifyEmail   -> submits the code for the address.
    // resendCode    -> requests a fresh code.
    suspend fun registerEmail(email: String, password: String): OtpChallenge?

    suspend fun verifyEmail(email: String, code: String)

    /**
     * Takes no address, so it depends on the signup already started by registerEmail.
     */
    suspend fun resendCode(): OtpChallenge?

    // ---- Social login --------------------------------------------------
    // signInWithGoogle:  signs in with a Google ID token and, if known, the account email.
    // signInWithYandex:  exchanges the authorization `code` (+ PKCE `codeVerifier`) for a session.
    suspend fun signInWithGoogle(idToken: String, email: String?)

    /**
     * Under OAuth PKCE, codeVerifier must be the verifier whose challenge began this
     * authorization. redirectUri must match the one used in that request, or the code exchange is
     * refused.
     */
    suspend fun signInWithYandex(code: String, codeVerifier: String, redirectUri: String)

    // ---- Telegram login ------------------------------------------------
    // startTelegramLogin -> creates a pending login attempt identified by a nonce.
    // pollTelegramLogin  -> checks whether the attempt for the nonce has completed.
    suspend fun startTelegramLogin(deviceModel: String?): TelegramLoginAttempt?

    suspend fun pollTelegramLogin(nonce: String): Boolean

    // ------------------------------------------------------------------
    suspend fun loginEmail(email: String, password: String)

    // ---- Password reset ----
    // requestPasswordReset -> requests a reset code for the address.
    // confirmPasswordReset -> finalizes the reset with the code and the new password.
    suspend fun requestPasswordReset(email: String): OtpChallenge?

    suspend fun confirmPasswordReset(email: String, code: String, newPassword: String)

    // ---- Password set ----
    // requestPasswordSet -> requests a code for setting a password on the current account.
    // confirmPasswordSet -> commits the code + the new password.
    suspend fun requestPasswordSet(): OtpChallenge?

    suspend fun confirmPasswordSet(code: String, newPassword: String)

    suspend fun logout()

    suspend fun logoutAll()

    suspend fun deleteAccount()
}
