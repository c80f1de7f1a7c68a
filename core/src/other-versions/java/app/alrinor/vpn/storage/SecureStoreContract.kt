package app.alrinor.vpn.storage

/**
 * Secure storage of the device id, auth tokens, session data and tunnel
 * config.
 */
interface SecureStoreContract {
    /** Returns the stable device id, generating + persisting it on first call. */
    fun getOrCreateDeviceId(): String

    /**
     * Clears the device id so the next [getOrCreateDeviceId] generates a new one.
     */
    fun clearDeviceId()

    /**
     * Returns the stable, hardware-bound device seed, or null when not available.
     */
    fun readHardwareId(): String? = null

    /**
     * Access and refresh tokens are always given together; only userId is optional.
     */
    fun saveTokens(accessToken: String, refreshToken: String, userId: String?)

    /**
     * expiresAt is kept as a string, and both privateKey and expiresAt may be null.
     */
    fun saveSession(sessionId: String, protocol: String, privateKey: String?, expiresAt: String?)

    /**
     * Separate from clearTokens, so dropping a session does not by itself require dropping the
     * tokens.
     */
    fun clearSession()

    fun clearTokens()

    /**
     * The account-session flag is set, cleared and queried apart from the token methods.
     */
    fun markAccountSession()

    fun clearAccountSession()

    fun hasAccountSession(): Boolean

    fun saveEmail(email: String)

    fun readEmail(): String?

    fun clearEmail()

    /** Returns the access token, or null when absent. */
    fun readAccessToken(): String?

    /** Returns the refresh token, or null when absent. */
    fun readRefreshToken(): String?

    /** Returns the user id, or null when absent. */
    fun readUserId(): String?

    /** Returns the stored session id, or null when absent. */
    fun readSessionId(): String?

    /** Returns the protocol of the stored session, or null when absent. */
    fun readSessionProtocol(): String?

    /** Returns the tunnel private key, or null when absent. */
    fun readTunnelPrivateKey(): String?

    /** Returns the stored session expiry, or null when absent. */
    fun readSessionExpiresAt(): String?

    /**
     * Persists the raw config text of the current tunnel session. The store
     * treats the string as opaque.
     */
    fun saveTunnelConfig(configText: String)

    /** Returns the persisted tunnel config text, or null when absent. */
    fun readTunnelConfig(): String?
}
