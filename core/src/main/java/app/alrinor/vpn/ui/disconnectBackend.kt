package app.alrinor.vpn.ui

import app.alrinor.vpn.logging.AppLog

/**
 * Best-effort backend release. A failure is only logged.
 */
internal suspend fun MainViewModel.disconnectBackend(sessionId: String) {
    // runCatching takes every Throwable, so the caller never sees an error from this release.
    runCatching { dependencies.vpnRepository.disconnect(sessionId) }
        .onFailure { AppLog.w("AlriNorConnect", "disconnect: backend cleanup failed (best-effort; reaper will collect)", it) }
}
