/*
 * Serializable request body holding one email string, serialized under the key email.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(val email: String)
