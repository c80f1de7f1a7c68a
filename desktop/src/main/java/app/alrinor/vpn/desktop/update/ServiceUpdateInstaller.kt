package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.desktop.service.TunnelControlClient
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.update.ApkInstallMeta
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.InstallOutcome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes an update download+install through the service instead of
 * running the installer wizard directly.
 *
 * Falls back to the direct [ApkInstaller] whenever the service-mediated path
 * isn't available (toggle off, service reports an error or stops without
 * handing the install over), so the update flow is never stranded.
 */
class ServiceUpdateInstaller(
    private val fallback: ApkInstaller,
    private val setting: AutoUpdateSetting,
    internal val client: TunnelControlClient,
) : ApkInstaller {

    /**
     * Delegated because the fallback installer may still run.
     */
    override val isSelfInstallSupported: Boolean get() = fallback.isSelfInstallSupported
    override val isInstallPermissionGranted: Boolean get() = fallback.isInstallPermissionGranted

    override suspend fun downloadAndInstall(
        meta: ApkInstallMeta,
        onProgress: (Float) -> Unit,
    ): InstallOutcome {
        if (setting.enabled.value) {
            val handoff = withContext(Dispatchers.IO) { client.updateCheck(true) }
            // A reply that is ok but reports "failed" is treated like an error and takes the
            // fallback path.
            if (handoff.ok && handoff.updateState != "failed") {
                AppLog.i(
                    TAG,
                    "update ${meta.versionCode} handed to the service (state ${handoff.updateState})",
                )
                val followed = withContext(Dispatchers.IO) {
                    followService(handoff, client::updateStatus, onProgress)
                }
                // Only a completed handover counts as started; any other follow result falls
                // through to the wizard, so the fallback can still run after the service was asked
                // to update.
                if (followed == ServiceFollow.HANDED_OVER) return InstallOutcome.Started
                AppLog.i(
                    TAG,
                    "service stopped without installing ($followed) — falling back to the installer wizard",
                )
            } else {
                // Prefers the service's error text and otherwise logs the reported update state.
                val why = handoff.error ?: handoff.updateState
                AppLog.i(TAG, "service cannot install ($why) — falling back to the installer wizard")
            }
        }
        return fallback.downloadAndInstall(meta, onProgress)
    }

    private companion object { const val TAG = "ServiceUpdateInstaller" }
}
