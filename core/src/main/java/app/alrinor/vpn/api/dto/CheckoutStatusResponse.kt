/*
 * Decodes a checkout status reply; a missing subscription_id key leaves subscriptionId null.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutStatusResponse(
    @SerialName("link_code") val linkCode: String,
    val status: Int,
    @SerialName("subscription_id") val subscriptionId: String? = null,
)
