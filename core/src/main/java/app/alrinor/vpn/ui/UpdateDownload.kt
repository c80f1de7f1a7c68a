/*
 * Downloads and installs a self-install update through the APK installer, copying each reported
 * progress value into the view-model state.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.update.InstallOutcome
import app.alrinor.vpn.update.UpdateStatus
import kotlinx.coroutines.flow.update

/**
 * The caller must pass a SelfInstall status, or the cast throws. When the state's update is null,
 * progress stays unrecorded.
 */
internal suspend fun MainViewModel.downloadUpdate(available: UpdateStatus.Available): InstallOutcome =
    dependencies.apkInstaller.downloadAndInstall((available as UpdateStatus.SelfInstall).meta) { p ->
        _state.update { it.copy(update = it.update?.copy(progress = p)) }
    }
