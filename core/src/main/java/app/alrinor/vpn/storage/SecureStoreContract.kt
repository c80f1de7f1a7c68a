package app.alrinor.vpn.storage

/**
 * Blocking calls, not suspend as in the preferences store.
 */
interface SecureStoreContract {
    fun getOrCreateDeviceId(): String
    fun clearDeviceId()
    fun saveTokens(accessToken: String, refreshToken: String, userId: String?)
    /**
     * Session ID and protocol are required; the private key and expiry may be null.
     */
    fun saveSession(sessionId: String, protocol: String, privateKey: String?, expiresAt: String?)
    fun clearSession()
    fun clearTokens()
    fun markAccountSession()
    fun clearAccountSession()
    fun hasAccountSession(): Boolean
    /** The user chose to go on without an account. */
    fun markDeviceSession()
    fun clearDeviceSession()
    fun hasDeviceSession(): Boolean
    fun saveEmail(email: String)
    fun readEmail(): String?
    fun clearEmail()
    fun readAccessToken(): String?
    fun readRefreshToken(): String?
    fun readUserId(): String?
    fun readSessionId(): String?
    fun readSessionProtocol(): String?
    fun readTunnelPrivateKey(): String?
    fun readSessionExpiresAt(): String?

    /** Persist the rendered tunnel config text. */
    fun saveTunnelConfig(configText: String)
    /**
     * hasSavedTunnel relies on this returning null when no config is stored.
     */
    fun readTunnelConfig(): String?

    /** True when both a session ID and a tunnel config are stored. */
    fun hasSavedTunnel(): Boolean =
        readSessionId() != null && readTunnelConfig() != null

    /** The device hardware ID. Default = null. */
    fun readHardwareId(): String? = null
}
