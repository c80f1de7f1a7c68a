/*
 * Reads the claimed referral code once by suspending until the flow's first emission.
 */
package app.alrinor.vpn.ui

import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.firstClaimedReferralCode(): String? =
    dependencies.preferences.claimedReferralCode.first()
