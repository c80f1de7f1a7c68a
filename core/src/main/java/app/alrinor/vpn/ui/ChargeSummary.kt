package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan

/** Сводка к оплате для выбранного тарифа: итог, скидка и цена до скидки. */
data class ChargeSummary(
    val plan: BillingPlan,
    val payableRub: Double,
    val originalPriceRub: Double,
    val discountRub: Double,
    /** Причина скидки; null — без скидки. */
    val reason: DiscountReason?,
)
