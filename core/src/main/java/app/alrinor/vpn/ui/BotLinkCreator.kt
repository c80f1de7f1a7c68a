package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.BillingLinkCodeResponse

/**
 * Requests a bot link for the given claimed referral code. Used by
 * [MainViewModel.openPremium].
 */
suspend fun MainViewModel.createBotLink(
    claimed: String?,
): BillingLinkCodeResponse = dependencies.billingRepository.createBotLink(
    claimed,
)
