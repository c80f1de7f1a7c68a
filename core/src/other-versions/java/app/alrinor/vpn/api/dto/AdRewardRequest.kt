/*
 * Request body carrying one identifier, which Moshi serializes under request_id.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class AdRewardRequest(@Json(name = "request_id") val requestId: String)
