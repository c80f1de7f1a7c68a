/*
 * Wraps the repository's active-session lookup so any thrown exception becomes a failed Result
 * instead.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.vpn.ActiveSessionState

private class ActiveSessionFetch(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): Result<ActiveSessionState> =
        runCatching { viewModel.dependencies.vpnRepository.activeSession() }
}
