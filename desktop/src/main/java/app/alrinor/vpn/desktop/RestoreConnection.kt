package app.alrinor.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.ui.MainViewModel
import app.alrinor.vpn.ui.UiState

/**
 * After an update, connects once if connecting is allowed and no connection is up or coming up,
 * then marks the main window resumed so this happens only once.
 */
private fun restoreConnection(
    canConnect: Boolean,
    viewModel: MainViewModel,
    resumed: MutableState<Boolean>,
    uiState: State<UiState>,
) {
    if (resumed.value) return

    // Already connected or connecting: nothing to restore, just mark the main window resumed.
    if (uiState.value.connected || uiState.value.connecting) {
        resumed.value = true
        return
    }
    // resumed stays false here, so a later call can still connect once canConnect becomes true.
    if (!canConnect) return

    // Set before requestConnect so a repeated call cannot request a second connect.
    resumed.value = true
    AppLog.i("Main", "after update: restoring the connection that was up before it")
    viewModel.requestConnect()
}
