/*
 * Requests an ad reward under a fresh random UUID and returns the repository's Boolean result.
 */
package app.alrinor.vpn.ui

import java.util.UUID

private class GrantRewardSuspendLambda(private val viewModel: MainViewModel) {
    suspend fun invokeSuspend(): Boolean {
        return viewModel.dependencies.adRewardRepository.grantReward(UUID.randomUUID().toString())
    }
}
