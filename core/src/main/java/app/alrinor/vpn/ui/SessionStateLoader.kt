package app.alrinor.vpn.ui

import app.alrinor.vpn.vpn.ActiveSessionState

/**
 * Loads the active session state. Used by [MainViewModel.syncSessionState].
 */
suspend fun MainViewModel.loadSessionState(): ActiveSessionState =
    dependencies.vpnRepository.activeSession()
