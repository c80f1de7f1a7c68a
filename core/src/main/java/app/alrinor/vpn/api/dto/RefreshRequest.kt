package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Exchanges a refresh token for a new token pair; the device fields match [DeviceAuthRequest]. */
@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("platform") val platform: Int? = null,
    @SerialName("device_model") val model: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("hardware_id") val hardwareId: String? = null,
)
