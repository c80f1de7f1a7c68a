package app.alrinor.vpn.desktop.update

/**
 * An available update release.
 *
 * @property forced whether this update is marked as forced.
 */
data class UpdateCandidate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    /**
     * Expected signer certificate thumbprint (SHA-256).
     */
    val signingCertSha256: String,
    val forced: Boolean,
)
