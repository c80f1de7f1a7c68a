/*
 * Reads a JSON object's boolean `ok` field into a Kotlin value through Moshi.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

data class OkResponse(
    @Json(name = "ok") val ok: Boolean
)
