package app.alrinor.vpn.update

/**
 * Self-hosted APK install coordinates from the backend manifest.
 */
data class ApkInstallMeta(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val signingCertSha256: String,
)
