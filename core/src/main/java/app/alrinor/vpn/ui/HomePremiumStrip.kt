/*
 * Subscription summary built by premiumStrip; daysRemaining is clamped at zero, and expiring stays
 * false on the trial plan.
 */
package app.alrinor.vpn.ui

data class HomePremiumStrip(
    val expiring: Boolean,
    val daysRemaining: Int?,
    val maxDevices: Int,
    val until: String?,
)
