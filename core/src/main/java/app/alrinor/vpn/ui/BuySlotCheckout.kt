/*
 * Sends a slot checkout request through the view model's billing repository, using the stored
 * payment method.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.SlotCheckoutResponse

internal class BuySlotCheckout(
    private val viewModel: MainViewModel,
    private val paymentMethod: Int,
) {
    /**
     * Suspends until the repository answers; the first argument is fixed at 1.
     */
    suspend operator fun invoke(): SlotCheckoutResponse =
        viewModel.dependencies.billingRepository.startSlotCheckout(
            1,
            paymentMethod,
        )
}
