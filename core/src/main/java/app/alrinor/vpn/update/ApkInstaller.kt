package app.alrinor.vpn.update

/**
 * Self-install flow for APKs described by [ApkInstallMeta].
 */
interface ApkInstaller {
    /**
     * Whether this build can install APKs itself.
     */
    val isSelfInstallSupported: Boolean
    /**
     * Without it, installing should yield [InstallOutcome.NeedsInstallPermission].
     */
    val isInstallPermissionGranted: Boolean

    /** Downloads the APK described by [meta] and installs it, reporting download progress via [onProgress]. */
    suspend fun downloadAndInstall(
        meta: ApkInstallMeta,
        onProgress: (Float) -> Unit,
    ): InstallOutcome
}
