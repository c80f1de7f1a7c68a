/*
 * Suspending wrapper that hands a user-started disconnect, with kill switch setting and view
 * model, to userDisconnect.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.service.KillSwitchSetting
import app.alrinor.vpn.ui.MainViewModel

internal suspend fun disconnectByUser(killSwitch: KillSwitchSetting, viewModel: MainViewModel) {
    userDisconnect(killSwitch, viewModel)
}
