package app.alrinor.vpn.ads

/**
 * Abstraction over the ads SDK side of rewarded-ad display.
 */
interface RewardedAdGateway {
    /** Initializes the ads side for the given user. */
    suspend fun initialize(userId: String)

    /**
     * Shows a rewarded ad. Returns whether the user earned the reward.
     */
    suspend fun showRewardedAd(): Boolean
}
