/*
 * Decodes a JSON object's package-name list, which is empty when the field is missing.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SplitDefaultsResponse(
    val packages: List<String> = emptyList(),
)
