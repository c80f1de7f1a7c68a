/*
 * Serializable poll body holding a login nonce and a device id, written as JSON key device_id.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelegramLoginPollRequest(
    val nonce: String,
    @SerialName("device_id") val deviceId: String,
)
