package app.alrinor.vpn.desktop.update

/**
 * Decides whether a ready update may be installed now, mainly by asking
 * whether the user is using the tray UI right now.
 */
object UpdatePolicy {

    /**
     * Quiet time required once an update has been ready for [PATIENCE_MS].
     */
    const val SHORT_QUIET_MS = 2 * 60_000L

    /**
     * Quiet time required while an update has been ready for less than
     * [PATIENCE_MS].
     */
    const val LONG_QUIET_MS = 15 * 60_000L

    /**
     * After an update has been ready this long, the required quiet time drops
     * from [LONG_QUIET_MS] to [SHORT_QUIET_MS].
     */
    const val PATIENCE_MS = 24 * 3_600_000L

    /**
     * @param quietForMs how long the tray UI has gone without a sign of a user
     *   operating it.
     */
    fun decide(
        autoUpdate: Boolean,
        asked: Boolean,
        forced: Boolean,
        tunnelUp: Boolean,
        readyForMs: Long,
        quietForMs: Long,
    ): InstallDecision = when {
        // Order matters: an explicit request installs even with auto-update off, while forced
        // applies only when it is on.
        asked -> InstallDecision.NOW_ASKED
        !autoUpdate -> InstallDecision.DISABLED
        forced -> InstallDecision.NOW_FORCED
        !tunnelUp -> InstallDecision.NOW_DISCONNECTED
        // Both bounds are inclusive. Ready for 25 h and quiet for 2 min gives NOW_IDLE; ready for
        // 2 h needs 15 min.
        quietForMs >= (if (readyForMs >= PATIENCE_MS) SHORT_QUIET_MS else LONG_QUIET_MS) -> InstallDecision.NOW_IDLE
        else -> InstallDecision.WAIT_BUSY
    }
}
