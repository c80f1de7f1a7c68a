package app.alrinor.vpn.desktop.service

import kotlinx.serialization.Serializable

/**
 * Control response with tunnel and update status
 */
@Serializable
data class ControlResponse(
    val ok: Boolean,
    val active: Boolean = false,
    val protocol: String? = null,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val lastHandshakeMs: Long? = null,
    val error: String? = null,
    val updateState: String? = null,
    val updateVersionName: String? = null,
    val autoUpdate: Boolean? = null,
    val updateProgress: Float? = null
)
