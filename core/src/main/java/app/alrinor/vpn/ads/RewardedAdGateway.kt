/*
 * Declares rewarded-ad operations: per-user setup, an availability check, and a show that returns
 * a Boolean.
 */
package app.alrinor.vpn.ads

interface RewardedAdGateway {
    suspend fun initialize(userId: String)

    fun isAvailable(): Boolean

    suspend fun showRewardedAd(): Boolean
}
