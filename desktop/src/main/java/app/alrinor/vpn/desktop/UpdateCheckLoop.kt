package app.alrinor.vpn.desktop

import androidx.compose.runtime.MutableState

import app.alrinor.vpn.ui.MainViewModel

import kotlinx.coroutines.delay

/** Checks for an update now and again roughly every hour while the window is visible. */
internal suspend fun updateCheckLoop(viewModel: MainViewModel, windowVisible: MutableState<Boolean>) {
    while (windowVisible.value) {
        viewModel.checkForUpdate()
        // 3,660,000 ms is 61 minutes. Visibility is checked again only after each wait.
        delay(3_660_000L)
    }
}
