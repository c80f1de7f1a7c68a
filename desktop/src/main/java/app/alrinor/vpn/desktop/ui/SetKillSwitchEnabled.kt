/*
 * Suspending entry point that forwards a kill switch on or off choice to
 * KillSwitchSetting.setEnabled.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.service.KillSwitchSetting

internal suspend fun setKillSwitchEnabled(killSwitch: KillSwitchSetting, enabled: Boolean) {
    killSwitch.setEnabled(enabled)
}
