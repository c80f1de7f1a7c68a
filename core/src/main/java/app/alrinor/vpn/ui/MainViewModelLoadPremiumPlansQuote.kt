/*
 * Fetches a checkout quote from the billing repository for the claimed string given at
 * construction; each invoke repeats the request.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.CheckoutQuoteResponse

internal class MainViewModelLoadPremiumPlansQuote(
    private val viewModel: MainViewModel,
    private val claimed: String,
) {
    suspend operator fun invoke(): CheckoutQuoteResponse = viewModel.dependencies.billingRepository.quote(claimed)
}
