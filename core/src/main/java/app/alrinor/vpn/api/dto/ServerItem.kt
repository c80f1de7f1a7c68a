/*
 * Holds one server entry decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON omits the two protocol keys, decoding gives supportedProtocols [0] and
 * preferredProtocol 0, while every other key must be present.
 */
@Serializable
data class ServerItem(
    val id: String,
    val country: String,
    @SerialName("country_code") val countryCode: String,
    val city: String,
    @SerialName("available_on_free") val availableOnFree: Boolean,
    val recommended: Boolean,
    val locked: Boolean,
    @SerialName("supported_protocols") val supportedProtocols: List<Int> = listOf(0),
    @SerialName("preferred_protocol") val preferredProtocol: Int = 0,
)
