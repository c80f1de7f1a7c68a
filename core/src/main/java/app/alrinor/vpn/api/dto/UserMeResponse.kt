/*
 * Decodes the current user's profile reply with kotlinx.serialization, mapping snake_case JSON
 * keys to camelCase properties.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first four fields have no defaults, so their keys must be present, though deviceId and
 * planId may be null.
 */
@Serializable
data class UserMeResponse(
    @SerialName("user_id")     val userId: String,
    @SerialName("tier")        val tier: Int,
    @SerialName("device_id")   val deviceId: String?,
    @SerialName("plan_id")     val planId: String?,
    // Optional identity fields; defaults apply when absent.
    @SerialName("email")          val email: String? = null,
    @SerialName("email_verified") val emailVerified: Boolean = false,
    @SerialName("has_password")   val hasPassword: Boolean = false,
)
