package app.alrinor.vpn.desktop.update

import kotlinx.serialization.Serializable

/**
 * An update staged in the data dir, not yet installed.
 */
@Serializable
data class PendingUpdate(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val signingCertSha256: String = "",
    val forced: Boolean = false,
    val readyAtMs: Long,
    val attempts: Int = 0,
    val lastAttemptAtMs: Long = 0L,
)
