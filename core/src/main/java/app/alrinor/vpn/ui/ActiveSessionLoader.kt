package app.alrinor.vpn.ui

import app.alrinor.vpn.vpn.ActiveSessionState

/**
 * Loads the active session state. Used by [MainViewModel.refreshDeviceUsage].
 */
suspend fun MainViewModel.loadActiveSession(): ActiveSessionState =
    dependencies.vpnRepository.activeSession()
