/*
 * Starts checkout for a plan and payment method, passing the optional claimed code straight to
 * billing.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.CheckoutResponse

internal suspend fun MainViewModel.startCheckout(
    planId: String,
    paymentMethod: Int,
    claimed: String?
): CheckoutResponse =
    dependencies.billingRepository.startCheckout(planId, paymentMethod, claimed)
