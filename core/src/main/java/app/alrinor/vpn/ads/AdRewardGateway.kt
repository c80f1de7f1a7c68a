package app.alrinor.vpn.ads

/**
 * Contract implemented by AdRewardRepository: posts the ad request id and
 * returns whether the backend granted the reward.
 */
interface AdRewardGateway {
    /**
     * Returns true only when the backend confirms the reward for this request id.
     */
    suspend fun grantReward(requestId: String): Boolean
}
