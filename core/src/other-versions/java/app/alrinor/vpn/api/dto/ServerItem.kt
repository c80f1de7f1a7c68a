/*
 * Describes one server entry parsed by Moshi, with its location, access flags and protocol
 * numbers.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class ServerItem(
    @Json(name = "id") val id: String,
    @Json(name = "country") val country: String,
    @Json(name = "country_code") val countryCode: String,
    @Json(name = "city") val city: String,
    @Json(name = "available_on_free") val availableOnFree: Boolean,
    @Json(name = "recommended") val recommended: Boolean,
    @Json(name = "locked") val locked: Boolean,
    @Json(name = "supported_protocols") val supportedProtocols: List<Int> = listOf(0),
    @Json(name = "preferred_protocol") val preferredProtocol: Int = 0
)
