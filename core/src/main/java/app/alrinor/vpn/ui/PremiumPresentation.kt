package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan
import app.alrinor.vpn.api.dto.PlanQuote
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * View-model presentation logic for the Premium screen — pure and Android-agnostic (no
 * `android.*` imports) so it is unit-testable. Single responsibility: turning raw
 * billing/subscription data into already-formatted UI state (plan tiles, discount breakdowns,
 * savings labels, ring sweeps, payment layout) so the Composables stay declarative.
 */
object PremiumPresentation {

    /** The free device-trial plan id. */
    const val TRIAL_PLAN_ID = "trial_3d"

    /** Fallback Premium device count for when no plan list is available. */
    const val FALLBACK_PREMIUM_DEVICES = 3

    /** When the "active" presentation switches to a warning. */
    const val EXPIRY_WARNING_DAYS = 7

    /** A plan's billed length in whole months: from `periodMonths`, else derived from the duration. */
    fun planMonths(plan: BillingPlan): Int =
        if (plan.periodMonths > 0) plan.periodMonths else ((plan.durationDays + 15) / 30).coerceAtLeast(1)

    /** The per-month price a plan costs (full-precision; callers round when displaying). */
    fun monthlyPriceRub(plan: BillingPlan): Double = plan.priceRub / planMonths(plan)

    /**
     * The Premium baseline = the most devices any plan grants. `null` only when the plan list
     * is empty.
     */
    fun premiumMaxDevices(plans: List<BillingPlan>): Int? = plans.maxOfOrNull { it.maxDevices }

    /**
     * The discount a plan earns versus the given baseline monthly price, as a whole percentage
     * ("SAVE 20%"). Returns null when there is no baseline or no saving.
     */
    fun savingsPercent(plan: BillingPlan, baselineMonthlyRub: Double?): Int? {
        // A missing, zero or negative baseline would make the division meaningless, so there is no
        // percentage.
        if (baselineMonthlyRub == null || baselineMonthlyRub <= 0.0) return null
        val monthly = monthlyPriceRub(plan)
        // Worked example: baseline 300 and monthly 240 give (1 - 0.8) * 100 = 20, so 20%. A plan
        // priced at or above the baseline rounds to 0 or less and gets no label.
        val percent = ((1.0 - monthly / baselineMonthlyRub) * 100.0).roundToInt()
        return if (percent > 0) percent else null
    }

    /**
     * Presents the plan list as tiles, ordered by device tier then term.
     */
    fun planTiles(plans: List<BillingPlan>): List<PlanTile> {
        // Monthly price per device tier, taken from that tier's cheapest 1-month plan — the
        // comparison base for the longer-term savings. A tier with no 1-month plan has no baseline.
        val monthlyBaseline = plans
            .filter { planMonths(it) == 1 }
            .groupBy { it.maxDevices }
            .mapValues { (_, tier) -> tier.minOf { monthlyPriceRub(it) } }

        // Tiles sort by device count first, then term. Each tile's saving is measured only against
        // its own tier's 1-month baseline.
        return plans
            .sortedWith(compareBy({ it.maxDevices }, { planMonths(it) }))
            .map { plan ->
                PlanTile(
                    plan = plan,
                    months = planMonths(plan),
                    monthlyPriceRub = monthlyPriceRub(plan),
                    monthlyPriceRoundedRub = monthlyPriceRub(plan).roundToInt(),
                    savingsPercent = savingsPercent(plan, monthlyBaseline[plan.maxDevices]),
                )
            }
    }

    /**
     * Orders the plan list for display: the tiles of the top device tier (the most devices any
     * plan grants), plus the cheapest-per-month tile among the lower tiers as a downsell.
     * Empty when there are no plans.
     */
    fun lineup(plans: List<BillingPlan>): PlanLineup {
        // An empty plan list has no top tier, so all three fields come back empty or null.
        val top = premiumMaxDevices(plans) ?: return PlanLineup(tiles = emptyList(), downsell = null, deviceCount = null)
        // Lower-tier tiles get their savings baselines only from lower-tier plans. The downsell is
        // null when every plan is in the top tier.
        return PlanLineup(
            tiles = planTiles(plans.filter { it.maxDevices == top }),
            downsell = planTiles(plans.filter { it.maxDevices < top }).minByOrNull { it.monthlyPriceRub },
            deviceCount = top,
        )
    }

    /** Orders plans for the no-subscription storefront — the same lineup as [lineup]. */
    fun storefront(plans: List<BillingPlan>): PlanLineup = lineup(plans)

    /**
     * Whether a list of plan tiles spans MORE THAN ONE device tier (a distinct [PlanTile.plan]
     * `maxDevices`). When they all share one tier, the device count is a fixed constant of the
     * section and printing it on every tile is noise.
     */
    fun showsDeviceCounts(tiles: List<PlanTile>): Boolean =
        tiles.map { it.plan.maxDevices }.distinct().size > 1

    /**
     * The RENEWAL plan lineup for a subscriber at [minPlanDevices] (see [renewalMinPlanDevices]):
     * [lineup] over only the plans with `maxDevices >= minPlanDevices`, so a renewal never
     * offers a tier below what the subscriber already has.
     */
    fun renewalLineup(plans: List<BillingPlan>, minPlanDevices: Int): PlanLineup =
        lineup(plans.filter { it.maxDevices >= minPlanDevices })

    /**
     * The device floor a renewal must keep for the subscriber: the subscription's plan-only
     * devices ([SubscriptionUiState.planDevices]). Falls back to the effective device count when
     * the plan-only count isn't positive.
     */
    fun renewalMinPlanDevices(subscription: SubscriptionUiState): Int {
        // Plan-only devices come first so purchased extra slots don't raise the renewal floor. The
        // effective count is used only when that figure is zero or negative.
        val base = subscription.planDevices
        return if (base > 0) base else subscription.maxDevices
    }

    /**
     * Which presentation of the Premium screen to show:
     *  - no Premium entitlement        → STOREFRONT
     *  - Premium, on the free trial     → TRIAL
     *  - Premium, on a paid plan        → CABINET
     */
    fun viewMode(isPremium: Boolean, subscription: SubscriptionUiState?): PremiumViewMode = when {
        // This check runs first, so a non-Premium user sees the storefront even when the plan id
        // is the trial one.
        !isPremium -> PremiumViewMode.STOREFRONT
        // A Premium user with no subscription data falls through to CABINET.
        subscription?.planId == TRIAL_PLAN_ID -> PremiumViewMode.TRIAL
        else -> PremiumViewMode.CABINET
    }

    /**
     * Whether the access window is close enough to expiry to warrant a warning presentation
     * (≤ [EXPIRY_WARNING_DAYS]). An unknown countdown is not "soon".
     */
    fun isExpiringSoon(subscription: SubscriptionUiState?): Boolean =
        (subscription?.daysRemaining ?: Int.MAX_VALUE) <= EXPIRY_WARNING_DAYS

    /**
     * The fraction (0..1) of the access window still ahead of [now], between the subscription's
     * own `startedAt` and `expiresAt`. Returns null when either is missing/unparseable or the
     * window is empty. Clamped to 0..1 so a not-yet-started or expired window still yields a
     * full-or-empty value.
     */
    fun remainingFraction(startedAt: String?, expiresAt: String?, now: Instant = Clock.System.now()): Float? {
        val start = parseInstant(startedAt) ?: return null
        val end = parseInstant(expiresAt) ?: return null
        val total = end.epochSeconds - start.epochSeconds
        // A zero-length or inverted window would divide by zero or give a negative total.
        if (total <= 0) return null
        // Worked example: a 1000 s window with 750 s still ahead gives 0.75.
        val left = end.epochSeconds - now.epochSeconds
        // The clamp gives 1 before the window starts and 0 after it ends.
        return (left.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * The estimated expiry after renewing with [plan]: the plan's duration added to whichever
     * is LATER — now or the current access end. Returns null when the plan length is unknown.
     */
    fun renewalExpiry(currentExpiresAt: String?, plan: BillingPlan, now: Instant = Clock.System.now()): Instant? {
        // A zero or negative duration can't be added meaningfully.
        if (plan.durationDays <= 0) return null
        val current = parseInstant(currentExpiresAt)
        // Remaining time is kept only while it lies in the future. With 10 days left, a 30-day
        // plan ends 40 days from now. An expired or unparseable expiry counts from now instead.
        val from = if (current != null && current > now) current else now
        return from + plan.durationDays.toDuration(DurationUnit.DAYS)
    }

    /** The amount a plan costs after any quoted final price ([finalPriceRub]). */
    fun payableRub(plan: BillingPlan, finalPriceRub: Double?): Double = finalPriceRub ?: plan.priceRub

    /**
     * The itemized breakdown for the checkout sheet — payable total, original price, discount and
     * its reason — or null when no plan is selected/known.
     */
    fun charge(plans: List<BillingPlan>, quotes: Map<String, PlanQuote>, selectedPlanId: String?): ChargeSummary? {
        // An unknown selection yields no breakdown.
        val plan = plans.find { it.id == selectedPlanId } ?: return null
        // Without a quote the sheet shows the list price and a zero discount.
        val quote = quotes[plan.id]
        // A reason is only given when the quote actually carries a discount.
        return ChargeSummary(
            plan = plan,
            payableRub = payableRub(plan, quote?.finalPriceRub),
            originalPriceRub = quote?.originalPriceRub ?: plan.priceRub,
            discountRub = quote?.discountRub ?: 0.0,
            reason = quote?.takeIf { it.discountRub > 0.0 }?.let { discountReason(it.discountType) },
        )
    }

    /** Maps the server's discount type to the reason shown; anything unrecognised is a promo. */
    private fun discountReason(discountType: String?): DiscountReason = when (discountType) {
        "referral_credit" -> DiscountReason.CREDIT
        "referral" -> DiscountReason.REFERRAL
        else -> DiscountReason.PROMO
    }

    /**
     * Lays out the checkout's buy block, so the gating is unit-testable instead of buried in a
     * Composable.
     *
     * Honors the backend's payment methods: SBP (2) and card (1) are offered only when listed;
     * the bot button is always offered.
     */
    fun paymentLayout(
        checkout: CheckoutUiState?,
        paymentMethods: List<Int>,
        accountIdentified: Boolean,
        premiumLoading: Boolean,
        planSelected: Boolean = true,
    ): PaymentLayout {
        // An empty method list means no in-app payment, so the note becomes BOT_ONLY.
        val inApp = paymentMethods.isNotEmpty()
        // Only the allowed in-app channels appear; the bot is always last.
        val channels = buildList {
            // SBP is listed before card whenever both are allowed.
            if (paymentMethods.contains(2)) add(PaymentChannel.SBP)
            if (paymentMethods.contains(1)) add(PaymentChannel.CARD)
            add(PaymentChannel.BOT)
        }
        return PaymentLayout(
            waiting = checkout,
            buttons = channels,
            buttonsBusy = premiumLoading,
            planSelected = planSelected,
            // An in-app channel is offered but no account backs it: the copy points to sign-in.
            note = when {
                // BOT_ONLY is checked first because sign-in only matters when an in-app channel
                // exists.
                !inApp -> PaymentNote.BOT_ONLY
                !accountIdentified -> PaymentNote.SIGN_IN_FIRST
                else -> PaymentNote.IN_APP
            },
        )
    }

    /**
     * The device breakdown (plan devices · extra purchased slots). Null when there is no
     * subscription or either count isn't positive.
     */
    fun deviceBreakdown(subscription: SubscriptionUiState?): DeviceBreakdown? {
        subscription ?: return null
        val plan = subscription.planDevices
        val extra = subscription.extraDeviceSlots
        // A subscription with no extra slots shows no breakdown, because there is nothing to
        // split.
        if (plan <= 0 || extra <= 0) return null
        return DeviceBreakdown(planDevices = plan, extraSlots = extra)
    }

    /** Parses an ISO-8601 instant, returning null for missing or malformed input. */
    private fun parseInstant(iso: String?): Instant? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
