package app.alrinor.vpn.desktop.update

import app.alrinor.vpn.desktop.DesktopPlatform
import app.alrinor.vpn.logging.AppLog
import app.alrinor.vpn.update.ApkInstallMeta
import app.alrinor.vpn.update.ApkInstaller
import app.alrinor.vpn.update.InstallOutcome

/**
 * Hands the build to the user to install themselves.
 *
 * [downloadAndInstall] opens the package in the browser when dpkg is present, or the download
 * page otherwise, and reports [InstallOutcome.Started]. If the browser cannot be started it
 * reports [InstallOutcome.Failed].
 */
class LinuxPackageInstaller : ApkInstaller {

    override val isSelfInstallSupported: Boolean = true

    /**
     * Always true, since the install itself is left to the user.
     */
    override val isInstallPermissionGranted: Boolean
        get() = true

    override suspend fun downloadAndInstall(
        meta: ApkInstallMeta,
        onProgress: (Float) -> Unit,
    ): InstallOutcome =
        try {
            // With dpkg the package itself is opened; otherwise fall back to the download page.
            val target = if (LinuxUpdateNative.hasDpkg) meta.apkUrl else DOWNLOAD_PAGE
            // start() does not wait for the browser, so Started means the page was launched, not
            // that the package was installed; onProgress is never called.
            ProcessBuilder(DesktopPlatform.browserOpenCommand(target)).start()
            InstallOutcome.Started
        } catch (e: Throwable) {
            // Any Throwable from building the command or starting the process becomes Failed
            // instead of propagating.
            AppLog.w(TAG, "could not open ${meta.versionName} in the browser: ${e.message}")
            InstallOutcome.Failed("browser_unavailable")
        }

    private companion object {
        const val TAG = "LinuxPackageInstaller"

        const val DOWNLOAD_PAGE = "https://downloads.example/download/"
    }
}
