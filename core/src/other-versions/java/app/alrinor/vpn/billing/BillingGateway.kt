/*
 * Defines the suspending billing operations callers use to fetch plans, price a checkout, get a
 * bot link code and read the subscription.
 */
package app.alrinor.vpn.billing

import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.SubscriptionDetails

interface BillingGateway {
    suspend fun plans(): List<BillingPlan>
    suspend fun quote(referralCode: String? = null): CheckoutQuoteResponse
    suspend fun createBotLink(referralCode: String? = null): BillingLinkCodeResponse
    suspend fun subscription(): SubscriptionDetails
}
