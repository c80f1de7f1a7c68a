/*
 * Writes the launch-at-login setting on the IO dispatcher, then reads it back.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.startup.LaunchAtLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setLaunchAtLogin(wanted: Boolean): Boolean = withContext(Dispatchers.IO) {
    LaunchAtLogin.setEnabled(wanted)
    // The read-back value is returned so callers see the real resulting state, even if the write
    // did not take effect.
    LaunchAtLogin.isEnabled()
}
