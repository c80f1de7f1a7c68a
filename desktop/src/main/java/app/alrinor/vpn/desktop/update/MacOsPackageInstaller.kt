package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.update.ApkInstallMeta
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.InstallOutcome

/**
 * macOS package installer.
 *
 * Self-install is not implemented on macOS: every install attempt is logged and fails with
 * `unsupported_platform`.
 */
class MacOsPackageInstaller : ApkInstaller {

    /**
     * Nothing in this class assigns it, so it stays false.
     */
    override var isSelfInstallSupported: Boolean = false
        private set

    override val isInstallPermissionGranted: Boolean
        get() = false

    override suspend fun downloadAndInstall(
        meta: ApkInstallMeta,
        onProgress: (Float) -> Unit,
    ): InstallOutcome {
        // Nothing is downloaded here, and onProgress is never invoked.
        AppLog.w(TAG, "самоустановка не реализована на macOS (версия ${meta.versionName})")
        return InstallOutcome.Failed("unsupported_platform")
    }

    private companion object {
        const val TAG = "MacOsPackageInstaller"
    }
}
