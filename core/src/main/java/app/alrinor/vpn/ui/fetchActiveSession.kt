/*
 * Reads the current VPN session state from the VPN repository without changing it.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.vpn.ActiveSessionState

internal suspend fun MainViewModel.fetchActiveSession(): ActiveSessionState = dependencies.vpnRepository.activeSession()
