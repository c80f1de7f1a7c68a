/*
 * Plan details, where expiry and remaining days may be null.
 */
package app.alrinor.vpn.ui

data class SubscriptionUiState(
    val planName: String,
    val maxDevices: Int,
    val expiresAt: String?,
    val daysRemaining: Int?,
)
