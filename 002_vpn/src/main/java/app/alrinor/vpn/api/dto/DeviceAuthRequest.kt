package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * Only deviceId is required; every other field defaults to null when not given.
 */
data class DeviceAuthRequest(
    @Json(name = "device_id")
    val deviceId: String,

    @Json(name = "platform")
    val platform: Int? = null,

    @Json(name = "device_model")
    val deviceModel: String? = null,

    @Json(name = "os_version")
    val osVersion: String? = null,

    @Json(name = "app_version")
    val appVersion: String? = null,

    @Json(name = "hardware_id")
    val hardwareId: String? = null
)
