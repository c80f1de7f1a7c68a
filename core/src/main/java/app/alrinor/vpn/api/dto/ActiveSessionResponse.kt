/*
 * Holds a nullable ActiveSession plus device counts from active_devices and device_allowance,
 * which decode to null when those keys are absent.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActiveSessionResponse(
    val session: ActiveSession?,
    @SerialName("active_devices") val activeDevices: Int? = null,
    @SerialName("device_allowance") val deviceAllowance: Int? = null,
)
