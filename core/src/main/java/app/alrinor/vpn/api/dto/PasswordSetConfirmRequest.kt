/*
 * Serializable request body pairing a code with a new password.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The newPassword property is serialized under the key new_password, while code keeps its own
 * name.
 */
@Serializable
data class PasswordSetConfirmRequest(
    val code: String,
    @SerialName("new_password") val newPassword: String,
)
