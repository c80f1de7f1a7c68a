/*
 * Holds a device's identity and environment details for authentication, serialized by
 * kotlinx.serialization under snake_case keys.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceId must be supplied; every other field defaults to null, so a caller can pass just
 * the identifier.
 */
@Serializable
data class DeviceAuthRequest(
    @SerialName("device_id")
    val deviceId: String,

    @SerialName("platform")
    val platform: Int? = null,

    @SerialName("device_model")
    val deviceModel: String? = null,

    @SerialName("os_version")
    val osVersion: String? = null,

    @SerialName("app_version")
    val appVersion: String? = null,

    @SerialName("hardware_id")
    val hardwareId: String? = null,

    @SerialName("test_lab")
    val testLab: Boolean? = null
)
