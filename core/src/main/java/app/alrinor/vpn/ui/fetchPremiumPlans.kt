/*
 * Loads premium plans from the billing repository and returns them unchanged.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.PlansResponse

internal suspend fun MainViewModel.fetchPremiumPlans(): PlansResponse = dependencies.billingRepository.plans()
