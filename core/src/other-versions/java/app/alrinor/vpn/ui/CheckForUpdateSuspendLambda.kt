package app.alrinor.vpn.ui

import app.alrinor.vpn.update.UpdateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class CheckForUpdateSuspendLambda(private val force: Boolean, private val viewModel: MainViewModel) {
  suspend fun CoroutineScope.invokeSuspend() {
        // Only a forced check sets the checking flag, but the finally block clears it on every
        // run.
        if (force) {
            viewModel._state.update { it.copy(isCheckingUpdate = true) }
        }

        try {
            val now = System.currentTimeMillis()
            if (!force) {
                // Throttle automatic checks to once per 6h; debug builds skip the throttle.
                val throttleMs = if (viewModel.dependencies.isDebugBuild) 0L else 6 * 3_600_000L
                val last = viewModel.dependencies.preferences.lastUpdateCheckAt.first()
                // Skips only when nothing is shown: a pending update or maintenance notice is
                // re-checked even inside the window.
                if (now - last < throttleMs && viewModel._state.value.update == null && viewModel._state.value.maintenance == null) {
                    return
                }
            }
            val manifest = withContext(viewModel.dispatchers.io) { viewModel.checkForUpdateManifest() }
            // Stored only after the manifest arrives, so a failed fetch does not restart the
            // throttle window.
            viewModel.dependencies.preferences.setLastUpdateCheckAt(now)
            val maintenanceInfo = manifest.maintenance
                .takeIf { it.isActive() }
                ?.let {
                    MaintenanceUiState(
                        blockConnect = it.blockConnect,
                        message = viewModel.resolveLocaleMessage(it),
                        eta = it.eta,
                        infoUrl = it.infoUrl
                    )
                }
            val status = manifest.update
            val uiUpdate = if (viewModel._state.value.update?.installing == true) {
                // Keep the current update state while it is being installed.
                viewModel._state.value.update
            } else {
                when (status) {
                    is UpdateStatus.Available -> {
                        val skippedVersion = viewModel.dependencies.preferences.skippedUpdateVersionCode.first()
                        // A manual check or a forced update ignores the skipped version.
                        if (!force && !status.forced && status.versionCode == skippedVersion) {
                            null
                        } else {
                            UpdateUiState(available = status)
                        }
                    }
                    else -> null
                }
            }
            // Overwrites both fields, so inactive maintenance or no available update clears what
            // was shown before.
            viewModel._state.update {
                it.copy(
                    update = uiUpdate,
                    maintenance = maintenanceInfo,
                    hasCheckedMaintenanceOnLaunch = true
                )
            }
        } catch (_: Throwable) {
            // The update check is best-effort; errors are ignored.
        } finally {
            viewModel._state.update { it.copy(isCheckingUpdate = false) }
        }
    }

}
