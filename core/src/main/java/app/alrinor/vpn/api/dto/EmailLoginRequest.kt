/*
 * Carries an email and a password; with no SerialName, the serialized keys match the property
 * names.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
    val email: String,
    val password: String,
)
