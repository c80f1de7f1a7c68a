package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingPlan
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Instant

/** Pure view-model logic for the subscription cabinet. */
object SubscriptionPresentation {

    /** Pick the cabinet state from the premium view mode; a cabinet without a subscription
     *  snapshot is a grant. */
    fun mode(isPremium: Boolean, subscription: SubscriptionUiState?): SubscriptionViewMode =
        when (PremiumPresentation.viewMode(isPremium, subscription)) {
            PremiumViewMode.STOREFRONT -> SubscriptionViewMode.GUEST
            PremiumViewMode.TRIAL -> SubscriptionViewMode.TRIAL
            PremiumViewMode.CABINET -> when {
                // Checked before isExpiringSoon, which needs a non-null subscription.
                subscription == null -> SubscriptionViewMode.GRANT
                PremiumPresentation.isExpiringSoon(subscription) -> SubscriptionViewMode.EXPIRING
                else -> SubscriptionViewMode.ACTIVE
            }
        }

    /** The guest hint's monthly "from" price: the cheapest 1-month tile (or the cheapest
     *  tile of any term when there is none), rounded; null when the catalog is empty. */
    fun fromMonthlyRub(plans: List<BillingPlan>): Int? {
        val tiles = PremiumPresentation.planTiles(plans)
        if (tiles.isEmpty()) return null
        // Falls back to every tile only when no 1-month tile exists; e.g. a cheapest monthly price
        // of 199.6 shows as 200.
        val monthly = tiles.filter { it.months == 1 }.ifEmpty { tiles }
        return monthly.minOf { it.monthlyPriceRub }.roundToInt()
    }

    /**
     * The subscription status card's content. Returns null when there is no subscription.
     *
     * [now] is injectable so the remaining fraction derived here stays testable against a
     * fixed instant.
     */
    fun status(
        subscription: SubscriptionUiState?,
        trial: Boolean,
        now: Instant = Clock.System.now(),
    ): SubscriptionStatusUi? {
        if (subscription == null) return null
        return SubscriptionStatusUi(
            trial = trial,
            planName = subscription.planName,
            planTerm = planTerm(subscription.planId),
            expiresAt = subscription.expiresAt,
            daysRemaining = subscription.daysRemaining,
            remainingFraction = PremiumPresentation.remainingFraction(subscription.startedAt, subscription.expiresAt, now),
            alarming = !trial && PremiumPresentation.isExpiringSoon(subscription),
        )
    }

    /**
     * Devices card content: the allowance comes from device usage when known, otherwise from
     * the subscription's device limit. Returns null when neither is available or the
     * allowance is not positive.
     */
    fun devices(
        subscription: SubscriptionUiState?,
        deviceUsage: DeviceUsageUiState?,
        slot: SlotOffer?,
    ): SubscriptionDevicesUi? {
        // A known usage allowance wins over the subscription limit; both missing means no devices
        // card.
        val allowance = deviceUsage?.allowance ?: subscription?.maxDevices ?: return null
        // A zero or negative allowance hides the card instead of showing 0 slots.
        if (allowance <= 0) return null
        return SubscriptionDevicesUi(
            active = deviceUsage?.active,
            allowance = allowance,
            breakdown = PremiumPresentation.deviceBreakdown(subscription),
            slotPriceRub = slot?.entryPriceRub,
        )
    }

    /**
     * The referral card's reward amounts: a missing or zero amount drops the whole pair.
     */
    fun inviteAmounts(referral: ReferralUiState?): Pair<Double, Double>? =
        if (referral != null && referral.referrerRewardRub > 0 && referral.referredDiscountRub > 0) {
            // Both amounts must be positive; one missing or zero drops the pair.
            referral.referrerRewardRub to referral.referredDiscountRub
        } else {
            null
        }

    /** Bundle ids look like `premium_{devices}_{term}{m|y}`. */
    private val PREMIUM_PLAN_ID = Regex("""^premium_(\d+)_(\d+)([my])$""")

    /** Devices/term decoded from the plan id (months for a `y` plan = term*12). Null when
     *  the id is unparseable, or devices or months are zero. */
    fun planTerm(planId: String?): PlanTerm? {
        // matchEntire requires the whole id to fit the pattern, so a prefix match or a null id
        // returns null.
        val match = PREMIUM_PLAN_ID.matchEntire(planId ?: return null) ?: return null
        val (devices, term, unit) = match.destructured
        // Months scale by 12 for a `y` unit, so `premium_3_1y` gives 3 devices over 12 months and
        // `premium_2_6m` gives 2 devices over 6 months.
        val months = (term.toIntOrNull() ?: return null) * if (unit == "y") 12 else 1
        val deviceCount = devices.toIntOrNull() ?: return null
        // A zero device count or zero term, as in `premium_0_1m` or `premium_2_0y`, yields no term
        // rather than a zero-valued one.
        if (deviceCount <= 0 || months <= 0) return null
        return PlanTerm(devices = deviceCount, months = months)
    }

    /** All the cabinet screen's inputs from one [UiState] snapshot. */
    fun view(state: UiState, now: Instant = Clock.System.now()): SubscriptionView {
        // Computed once so the trial flag and the guest-only fields agree.
        val mode = mode(state.isPremium, state.subscription)
        return SubscriptionView(
            mode = mode,
            status = status(state.subscription, trial = mode == SubscriptionViewMode.TRIAL, now = now),
            // Guest mode hides the whole devices card.
            devices = if (mode == SubscriptionViewMode.GUEST) null else devices(state.subscription, state.deviceUsage, state.slot?.offer),
            // Device usage is passed on for guests only.
            guestDevices = if (mode == SubscriptionViewMode.GUEST) state.deviceUsage else null,
            creditRub = state.creditBalanceRub.takeIf { it > 0.0 },
            inviteAmounts = inviteAmounts(state.referral),
            fromMonthlyRub = fromMonthlyRub(state.premiumPlans),
            premiumDevices = PremiumPresentation.premiumMaxDevices(state.premiumPlans) ?: 3,
            trialTeaser = mode == SubscriptionViewMode.GUEST && state.trialAvailable,
            trialNeedsSignIn = !state.accountIdentified,
        )
    }
}
