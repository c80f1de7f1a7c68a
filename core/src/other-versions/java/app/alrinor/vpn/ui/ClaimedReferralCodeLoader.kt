package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.first

/**
 * Reads the first value of the stored claimed referral code. Used by
 * [MainViewModel.openPremium].
 */
suspend fun MainViewModel.loadClaimedReferralCode(): String =
    dependencies.preferences.claimedReferralCode.first()
