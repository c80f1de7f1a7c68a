/*
 * Decodes the granted flag, which falls back to false when missing.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AdRewardResponse(
    val granted: Boolean = false,
)
