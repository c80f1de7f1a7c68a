/*
 * Fetches the active VPN session state on the caller's dispatcher, returning any thrown exception
 * as a failed Result.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.vpn.ActiveSessionState

internal suspend fun MainViewModel.refreshRoundActiveSession(): Result<ActiveSessionState> {
    return runCatching { dependencies.vpnRepository.activeSession() }
}
