/*
 * Declares the suspending billing calls a caller makes, each returning a response type from the
 * api dto package. Referral codes default to null and the slot quote count defaults to 1, so
 * callers can omit them. A status check takes a link code as its key.
 */
package app.alrinor.vpn.billing

import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.CheckoutResponse
import app.alrinor.vpn.api.dto.CheckoutStatusResponse
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.PlansResponse
import app.alrinor.vpn.api.dto.SlotCheckoutResponse
import app.alrinor.vpn.api.dto.SubscriptionResponse
import app.alrinor.vpn.api.dto.TrialResponse

/**
 * Billing operations: plans, quotes, trial, checkout and device-slot purchases.
 */
interface BillingGateway {
    suspend fun plans(): PlansResponse

    suspend fun createBotLink(referralCode: String? = null): BillingLinkCodeResponse

    suspend fun quote(referralCode: String? = null): CheckoutQuoteResponse

    suspend fun subscription(): SubscriptionResponse

    suspend fun startTrial(): TrialResponse

    /**
     * paymentMethod is an Int code that the repository passes through unchanged.
     */
    suspend fun startCheckout(planId: String, paymentMethod: Int, referralCode: String? = null): CheckoutResponse

    suspend fun checkoutStatus(linkCode: String): CheckoutStatusResponse

    /**
     * With no argument, the quote covers a single slot.
     */
    suspend fun deviceSlotQuote(slots: Int = 1): DeviceSlotQuoteResponse

    suspend fun startSlotCheckout(slots: Int, paymentMethod: Int): SlotCheckoutResponse
}
