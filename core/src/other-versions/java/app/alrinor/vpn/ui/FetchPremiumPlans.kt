package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan

/**
 * Fetches the billing plans from the billing repository.
 */
internal suspend fun MainViewModel.fetchPremiumPlans(): List<BillingPlan> {
    // Not wrapped in runCatching, so repository failures reach the caller.
    return dependencies.billingRepository.plans()
}
