/*
 * Moshi-mapped set of eleven numeric fields, each decoded under a JSON key that matches its
 * property name.
 */
package app.alrinor.vpn.api.dto

import com.squareup.moshi.Json

/**
 * s3 and s4 default to 0 when absent; h1 through h4 are Long, so values beyond Int range still
 * decode.
 */
data class AwgParams(
    @Json(name = "jc") val jc: Int,
    @Json(name = "jmin") val jmin: Int,
    @Json(name = "jmax") val jmax: Int,
    @Json(name = "s1") val s1: Int,
    @Json(name = "s2") val s2: Int,
    @Json(name = "s3") val s3: Int = 0,
    @Json(name = "s4") val s4: Int = 0,
    @Json(name = "h1") val h1: Long,
    @Json(name = "h2") val h2: Long,
    @Json(name = "h3") val h3: Long,
    @Json(name = "h4") val h4: Long,
)
