package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan

/** Per-term rendering info for a single plan. */
data class PlanTile(
    val plan: BillingPlan,
    val months: Int,
    val monthlyPriceRub: Double,
    val monthlyPriceRoundedRub: Int,
    /** Percent saved, or null when there is none to show. */
    val savingsPercent: Int?,
)
