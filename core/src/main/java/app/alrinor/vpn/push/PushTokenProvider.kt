package app.alrinor.vpn.push

/** Seam for the platform push SDK. Resolves the current push registration token. */
interface PushTokenProvider {
    /**
     * The result is non-null, so callers need no null check.
     */
    suspend fun currentToken(): String
}
