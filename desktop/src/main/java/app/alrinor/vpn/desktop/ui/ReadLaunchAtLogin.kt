/*
 * Checks whether launch at login is enabled, running the blocking check on the IO dispatcher.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.desktop.startup.LaunchAtLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readLaunchAtLogin(): Boolean = withContext(Dispatchers.IO) { LaunchAtLogin.isEnabled() }
