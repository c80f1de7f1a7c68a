/*
 * Implements billing by forwarding each call to the API client, wrapping the optional referral
 * code in a request object and unwrapping the plan list or subscription from responses.
 */
package app.alrinor.vpn.billing

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.dto.BillingLinkCodeRequest
import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.CheckoutQuoteRequest
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.SubscriptionDetails

class BillingRepository(private val api: AlriNorApi) : BillingGateway {
    override suspend fun plans(): List<BillingPlan> = api.plans().plans

    /**
     * A null referral code is passed into the request unchanged, and the override inherits the
     * interface's null default.
     */
    override suspend fun quote(referralCode: String?): CheckoutQuoteResponse =
        api.quoteCheckout(CheckoutQuoteRequest(referral_code = referralCode))

    override suspend fun createBotLink(referralCode: String?): BillingLinkCodeResponse =
        api.createBillingLinkCode(BillingLinkCodeRequest(referral_code = referralCode))

    override suspend fun subscription(): SubscriptionDetails = api.subscription().subscription
}
