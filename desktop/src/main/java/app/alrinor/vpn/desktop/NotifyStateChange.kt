/*
 * Turns tunnel state changes into tray notifications. Two flags held by the caller carry what was
 * already reported from one call to the next.
 */
package app.alrinor.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.ui.Lang
import app.alrinor.vpn.desktop.ui.Strings
import app.alrinor.vpn.ui.HomePresentation
import app.alrinor.vpn.ui.UiState

/**
 * A tunnel coming **up** sends an info notification once; a tunnel dropping
 * sends a warning, and with the Kill-Switch enabled the "blocked" wording is
 * used.
 */
private fun notifyStateChange(
    connectedOnScreen: Boolean,
    droppedOnScreen: Boolean,
    idleOnScreen: Boolean,
    trayState: TrayState,
    container: DesktopAppContainer,
    strings: Strings,
    uiState: State<UiState>,
    lang: MutableState<Lang>,
    notifiedConnected: MutableState<Boolean>,
    tunnelWasUp: MutableState<Boolean>,
) {
    // Fires only on the first connected call, because notifiedConnected is set from
    // connectedOnScreen at the end and stays true while the tunnel stays connected.
    if (connectedOnScreen && !notifiedConnected.value) {
        val selected = HomePresentation.selectedLocation(
            uiState.value.servers, uiState.value.selectedServerId,
            lang.value.locale,
        )
        // When no selected location resolves, the generic connected body is used instead of the
        // country text.
        trayState.sendNotification(
            Notification(
                title = strings.notifyConnectedTitle,
                message = selected
                    ?.let { strings.notifyConnectedTo(it.country) }
                    ?: strings.notifyConnectedBody,
                type = Notification.Type.Info,
            ),
        )
    }
    // Warns only if the tunnel was seen up before, so dropping while never connected, or dropping
    // twice in a row, stays silent.
    if (droppedOnScreen && tunnelWasUp.value) {
        trayState.sendNotification(
            Notification(
                title = strings.notifyDisconnectedTitle,
                message = if (container.killSwitch.enabled.value) {
                    strings.notifyDisconnectedBodyBlocked
                } else {
                    strings.notifyDisconnectedBody
                },
                type = Notification.Type.Warning,
            ),
        )
    }
    // Both flags are updated after both checks, so each check sees the state left by the previous
    // call.
    notifiedConnected.value = connectedOnScreen
    tunnelWasUp.value = when {
        connectedOnScreen -> true
        // Any other state keeps the previous value: connected, then that other state, then dropped
        // still warns.
        droppedOnScreen || idleOnScreen -> false
        else -> tunnelWasUp.value
    }
}
