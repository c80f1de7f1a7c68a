/*
 * Wraps the decoded device list; a missing "devices" key yields an empty list.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyDeviceListResponse(
    @SerialName("devices")
    val devices: List<MyDeviceItem> = emptyList(),
)
