/*
 * Downloads and installs an update, writing each progress report into the view model's update
 * state while the install runs.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.update.InstallOutcome
import app.alrinor.vpn.update.UpdateStatus
import kotlinx.coroutines.flow.update

suspend fun startUpdateOutcome(
    model: MainViewModel,
    available: UpdateStatus.Available,
): InstallOutcome =
    model.dependencies.apkInstaller.downloadAndInstall(
        meta = (available as UpdateStatus.SelfInstall).meta,
        onProgress = { progress ->
            model._state.update { it.copy(update = it.update?.copy(progress = progress)) }
        },
    )
