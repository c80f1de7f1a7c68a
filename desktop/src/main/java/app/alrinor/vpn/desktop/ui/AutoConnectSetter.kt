/*
 * Exposes the view model's auto-connect setter as a Boolean callback.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal fun autoConnectSetter(viewModel: MainViewModel): (Boolean) -> Unit =
    viewModel::setAutoConnect
