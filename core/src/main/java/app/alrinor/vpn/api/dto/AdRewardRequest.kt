/*
 * Serializes a single request ID under the JSON key request_id.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdRewardRequest(
    @SerialName("request_id") val requestId: String,
)
