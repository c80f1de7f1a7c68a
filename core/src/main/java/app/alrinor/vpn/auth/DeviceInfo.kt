package app.alrinor.vpn.auth

import app.alrinor.vpn.api.dto.AppPlatform

/**
 * Snapshot of the device the app runs on.
 */
data class DeviceInfo(
    /** Platform of the device, or null if it can't be resolved. */
    val platform: AppPlatform? = null,
    val model: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val testLab: Boolean = false,
)
