package app.alrinor.vpn.tunnel

/**
 * Schedules handling of the server-reported session deadline.
 */
interface SessionExpiryScheduler {
    fun schedule(sessionId: String, expiresAtEpochMillis: Long)

    fun cancel()

    /** No-op scheduler. */
    object None : SessionExpiryScheduler {
        // Ignores the deadline, so session expiry is never acted on through this scheduler.
        override fun schedule(sessionId: String, expiresAtEpochMillis: Long) = Unit
        override fun cancel() = Unit
    }
}
