/*
 * Exposes the view model's local network access setter as a Boolean callback.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel

internal fun localNetworkAccessSetter(viewModel: MainViewModel): (Boolean) -> Unit =
    viewModel::setLocalNetworkAccess
