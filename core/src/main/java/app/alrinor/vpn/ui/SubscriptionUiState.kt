package app.alrinor.vpn.ui

/** Stable UI-facing subscription snapshot. [planId] encodes the devices/term
 *  (`premium_{devices}_{term}{m|y}`) and [startedAt] anchors the time-based remaining-bar
 *  fill. [planDevices]/[extraDeviceSlots] feed the device breakdown. */
data class SubscriptionUiState(
    val planName: String,
    val maxDevices: Int,
    val expiresAt: String?,
    val daysRemaining: Int?,
    val planId: String? = null,
    val startedAt: String? = null,
    val planDevices: Int = 0,
    val extraDeviceSlots: Int = 0,
)
