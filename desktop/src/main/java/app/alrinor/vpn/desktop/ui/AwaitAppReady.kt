/*
 * Suspends until the view model state first satisfies isAppReady, then returns that state.
 */
package app.alrinor.vpn.desktop.ui

import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState

import kotlinx.coroutines.flow.first

internal suspend fun awaitAppReady(viewModel: MainViewModel): UiState =
    viewModel.state.first(::isAppReady)
