package app.alrinor.vpn.ui

import app.alrinor.vpn.platform.randomUuid

/**
 * Grants the connect reward through `model.dependencies.adRewardRepository` under a fresh
 * random event id.
 */
internal suspend fun grantConnectReward(model: MainViewModel): Boolean =
    model.dependencies.adRewardRepository.grantReward(requestId = randomUuid())
