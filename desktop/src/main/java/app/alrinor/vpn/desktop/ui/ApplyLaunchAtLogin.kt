/*
 * Turns launch at login on or off and stores the state read back afterwards, not the requested
 * value, in the Compose state.
 */
package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.MutableState

internal suspend fun applyLaunchAtLogin(wanted: Boolean, launchAtLogin: MutableState<Boolean>) {
    launchAtLogin.value = setLaunchAtLogin(wanted)
}
