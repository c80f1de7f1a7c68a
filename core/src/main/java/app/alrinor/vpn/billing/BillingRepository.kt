/*
 * Implements BillingGateway by forwarding each call to AlriNorApi. Where the api expects a request
 * object, it wraps the referral code or checkout arguments in one. Only the trial, checkout and
 * slot checkout results go through bodyOrErrorCode; the other calls return the api result as is.
 */
package app.alrinor.vpn.billing

import app.alrinor.vpn.api.AlriNorApi
import app.alrinor.vpn.api.bodyOrErrorCode
import app.alrinor.vpn.api.dto.BillingLinkCodeRequest
import app.alrinor.vpn.api.dto.BillingLinkCodeResponse
import app.alrinor.vpn.api.dto.CheckoutQuoteRequest
import app.alrinor.vpn.api.dto.CheckoutQuoteResponse
import app.alrinor.vpn.api.dto.CheckoutResponse
import app.alrinor.vpn.api.dto.CheckoutStatusResponse
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.PlansResponse
import app.alrinor.vpn.api.dto.SlotCheckoutResponse
import app.alrinor.vpn.api.dto.StartCheckoutRequest
import app.alrinor.vpn.api.dto.SubscriptionResponse
import app.alrinor.vpn.api.dto.TrialResponse

/**
 * Billing calls on top of the shared [AlriNorApi]: plan list, referral quote, trial start,
 * checkout start, bot-link handoff and checkout status polling, and device-slot purchases.
 * Trial and checkout starts unwrap their response via [bodyOrErrorCode].
 */
class BillingRepository(private val api: AlriNorApi) : BillingGateway {
    override suspend fun plans(): PlansResponse = api.plans()

    /**
     * A null referralCode is still wrapped and sent inside the request object.
     */
    override suspend fun createBotLink(referralCode: String?): BillingLinkCodeResponse =
        api.createBillingLinkCode(BillingLinkCodeRequest(referralCode))

    override suspend fun quote(referralCode: String?): CheckoutQuoteResponse =
        api.quoteCheckout(CheckoutQuoteRequest(referralCode))

    override suspend fun subscription(): SubscriptionResponse = api.subscription()

    /**
     * Unlike plans or subscription, this result is unwrapped through bodyOrErrorCode.
     */
    override suspend fun startTrial(): TrialResponse = api.startTrial().bodyOrErrorCode()

    override suspend fun startCheckout(
        planId: String,
        paymentMethod: Int,
        referralCode: String?,
    ): CheckoutResponse =
        api.startCheckout(StartCheckoutRequest(planId, paymentMethod, referralCode)).bodyOrErrorCode()

    override suspend fun checkoutStatus(linkCode: String): CheckoutStatusResponse =
        api.checkoutStatus(linkCode)

    /**
     * slots is forwarded without any range check here.
     */
    override suspend fun deviceSlotQuote(slots: Int): DeviceSlotQuoteResponse =
        api.deviceSlotQuote(slots)

    /**
     * Reuses StartCheckoutRequest with no plan id and no referral code, a fixed fourth argument of
     * 1, and slots as the fifth argument.
     */
    override suspend fun startSlotCheckout(slots: Int, paymentMethod: Int): SlotCheckoutResponse =
        api.startSlotCheckout(StartCheckoutRequest(null, paymentMethod, null, 1, slots))
            .bodyOrErrorCode()
}
