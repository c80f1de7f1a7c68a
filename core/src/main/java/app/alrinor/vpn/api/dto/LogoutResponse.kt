/*
 * Models a logout reply with one required Boolean success field.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean,
)
