/*
 * Serializable subscription status: an optional subscription plus trial and account-identified
 * flags, which default to false and true when the JSON omits those keys.
 */
package app.alrinor.vpn.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    /** null — подписки нет. */
    val subscription: SubscriptionDetails?,
    /** Доступен ли триал. */
    @SerialName("trial_available") val trialAvailable: Boolean = false,
    @SerialName("account_identified") val accountIdentified: Boolean = true,
)
