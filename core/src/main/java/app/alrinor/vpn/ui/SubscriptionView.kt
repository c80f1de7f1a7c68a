package app.alrinor.vpn.ui

/** Inputs for the subscription tab, one field per value shown. */
data class SubscriptionView(
    val mode: SubscriptionViewMode,
    val status: SubscriptionStatusUi?,
    val devices: SubscriptionDevicesUi?,
    val guestDevices: DeviceUsageUiState?,
    val creditRub: Double?,
    val inviteAmounts: Pair<Double, Double>?,
    val fromMonthlyRub: Int?,
    // Number of devices on the premium plan.
    val premiumDevices: Int,
    // Whether the trial card is shown as a teaser.
    val trialTeaser: Boolean,
    // Whether claiming the trial requires signing in first.
    val trialNeedsSignIn: Boolean
)
