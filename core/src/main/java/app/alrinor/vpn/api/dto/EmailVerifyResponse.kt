/*
 * Holds the result of checking an emailed code, read by kotlinx.serialization from the JSON key
 * `verified`.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyResponse(
    @SerialName("verified") val verified: Boolean
)
