/*
 * Disconnects a session by id; any thrown exception becomes a failed Result.
 */
package app.alrinor.vpn.ui

internal suspend fun MainViewModel.disconnectSession(sessionId: String): Result<Boolean> =
    runCatching { dependencies.vpnRepository.disconnect(sessionId) }
