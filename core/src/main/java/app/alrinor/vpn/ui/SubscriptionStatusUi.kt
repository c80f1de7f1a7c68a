package app.alrinor.vpn.ui

/**
 * UI-ready subscription status card content.
 */
data class SubscriptionStatusUi(
    /** Trial window rather than a purchased plan. */
    val trial: Boolean,
    val planName: String,
    /** Devices/term decoded from the plan id, or null when unparseable. */
    val planTerm: PlanTerm?,
    val expiresAt: String?,
    val daysRemaining: Int?,
    /** Time-based 0..1 fill of the subscription bar, or null. */
    val remainingFraction: Float?,
    /** Renewal-alarm styling; never set for a trial. */
    val alarming: Boolean,
)
