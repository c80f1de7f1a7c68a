/*
 * Tray disconnect action that delegates to the shared user-disconnect routine with the container's
 * kill switch and the view model.
 */
package app.alrinor.vpn.desktop

import app.alrinor.vpn.desktop.di.DesktopAppContainer
import app.alrinor.vpn.desktop.ui.userDisconnect
import app.alrinor.vpn.ui.MainViewModel

private suspend fun trayDisconnect(container: DesktopAppContainer, viewModel: MainViewModel) {
    userDisconnect(container.killSwitch, viewModel)
}
