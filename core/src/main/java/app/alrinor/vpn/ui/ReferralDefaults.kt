package app.alrinor.vpn.ui

/** Referral programme defaults. */
object ReferralDefaults {
    /**
     * Reward amount in roubles, a Double like the plan prices.
     */
    const val RewardRub = 100.0
}
