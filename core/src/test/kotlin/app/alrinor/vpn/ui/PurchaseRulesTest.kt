/*
 * Unit-checks the pure helpers behind the purchase screens: PremiumPresentation.charge and
 * paymentLayout, and DevicesPresentation.slotOffer and priceIncreased. Each test feeds literal
 * DTOs and compares the returned values, with no backend or view model involved. One plan at 299.0
 * serves all charge cases.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse
import app.alrinor.vpn.api.dto.PlanQuote
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the premium and device-slot screens rest on: what a plan costs as shown, and why a slot is refused. */
class PurchaseRulesTest {
    /**
     * Plan id "p" with a list price of 299.0; the other arguments are not asserted.
     */
    private val plan = BillingPlan("p", "Plan", 3, 30, 299.0)

    @Test
    fun `the charge is the quoted final price with its reason, else the list price without one`() {
        // A plan id that is not in the list yields no charge.
        assertNull(PremiumPresentation.charge(listOf(plan), emptyMap(), "other"))
        val bare = PremiumPresentation.charge(listOf(plan), emptyMap(), "p")!!
        // Without a quote, both payable and original are the list price and the discount is 0.
        assertEquals(listOf(299.0, 299.0, 0.0), listOf(bare.payableRub, bare.originalPriceRub, bare.discountRub))
        assertNull(bare.reason)
        // Builds a quote with discount `off` and final price 299 - off; for example, off = 100
        // gives 199.0 payable.
        fun reason(type: String?, off: Double = 100.0) =
            PremiumPresentation.charge(listOf(plan), mapOf("p" to PlanQuote("p", 299.0, off, 299.0 - off, type)), "p")!!
        assertEquals(199.0, reason("referral").payableRub)
        assertEquals(DiscountReason.REFERRAL, reason("referral").reason)
        assertEquals(DiscountReason.CREDIT, reason("referral_credit").reason)
        assertEquals(DiscountReason.PROMO, reason("promo").reason)
        // A discounted quote without a type still counts as a promo.
        assertEquals(DiscountReason.PROMO, reason(null).reason)
        // A zero discount carries no reason, whatever the type.
        assertNull(reason("promo", off = 0.0).reason)
    }

    @Test
    fun `payment buttons follow the backend's methods, SBP first, and the bot is always there`() {
        // Two backend methods give SBP, then CARD, then BOT, and an identified account gets the
        // IN_APP note.
        val both = PremiumPresentation.paymentLayout(null, listOf(1, 2), accountIdentified = true, premiumLoading = false)
        assertEquals(listOf(PaymentChannel.SBP, PaymentChannel.CARD, PaymentChannel.BOT), both.buttons)
        assertEquals(PaymentNote.IN_APP, both.note)
        // Methods exist but the account is anonymous, so the note asks to sign in first.
        assertEquals(PaymentNote.SIGN_IN_FIRST, PremiumPresentation.paymentLayout(null, listOf(1), false, false).note)
        val none = PremiumPresentation.paymentLayout(null, emptyList(), accountIdentified = false, premiumLoading = false)
        assertEquals(listOf(PaymentChannel.BOT), none.buttons)
        assertEquals(PaymentNote.BOT_ONLY, none.note)
        // While premium data loads, in-app payment is not offered.
        assertFalse(PremiumPresentation.paymentLayout(null, listOf(1), true, premiumLoading = true).canPayInApp)
    }

    @Test
    fun `a slot is refused for sign-in first, then for the backend's reason`() {
        fun refusal(quote: DeviceSlotQuoteResponse, identified: Boolean = true) = DevicesPresentation.slotOffer(quote, identified)!!.refusal
        // An anonymous account is refused for sign-in even when the quote says a slot is
        // available.
        assertEquals(SlotRefusal.SIGN_IN_REQUIRED, refusal(DeviceSlotQuoteResponse(available = true), identified = false))
        assertNull(refusal(DeviceSlotQuoteResponse(available = true)))
        assertEquals(SlotRefusal.NO_SUBSCRIPTION, refusal(DeviceSlotQuoteResponse(reason = 1)))
        assertEquals(SlotRefusal.BELOW_MINIMUM_PRICE, refusal(DeviceSlotQuoteResponse(reason = 2)))
        // A reason value the helper does not recognise maps to UNKNOWN.
        assertEquals(SlotRefusal.UNKNOWN, refusal(DeviceSlotQuoteResponse(reason = 9)))
        assertNull(DevicesPresentation.slotOffer(null, true))
        // A quote with slots = 0 is offered as one slot.
        assertEquals(1, DevicesPresentation.slotOffer(DeviceSlotQuoteResponse(slots = 0), true)!!.slots)
    }

    @Test
    fun `only a charge above the shown price by more than rounding asks to confirm`() {
        assertFalse(DevicesPresentation.priceIncreased(null, 500.0))
        // 199.004 is 0.004 above the shown price, within rounding, while 199.01 in the last
        // assertion counts as a rise. A null shown price or a lower charge never asks.
        assertFalse(DevicesPresentation.priceIncreased(199.0, 199.004))
        assertFalse(DevicesPresentation.priceIncreased(199.0, 150.0))
        assertTrue(DevicesPresentation.priceIncreased(199.0, 199.01))
    }
}
