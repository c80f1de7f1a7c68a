package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog
import kotlinx.coroutines.withContext

/**
 * Discards a re-establish attempt that was overtaken by a disconnect/connect: drops the
 * superseded tunnel and, if the attempt had opened a session, releases that session.
 * Returns null when the attempt had failed and there is no session to release.
 */
internal suspend fun MainViewModel.reestablishOrphanedTunnel(
    result: Result<MainViewModel.PendingConnection>,
    generation: Long
): Result<Boolean>? {
    val orphan = result.getOrNull()
    AppLog.i(
        "AlriNorConnect",
        "re-establish: overtaken by a disconnect/connect — discarding " + (orphan?.response?.sessionId ?: "the failed attempt")
    )
    // Runs before the null check, so the superseded tunnel is dropped even when the attempt
    // failed.
    dropSupersededTunnel(generation, "re-establish")
    if (orphan == null) return null
    return withContext(dispatchers.io) {
        // Disconnect errors come back inside the Result instead of being thrown.
        runCatching { dependencies.vpnRepository.disconnect(orphan.response.sessionId) }
    }
}
