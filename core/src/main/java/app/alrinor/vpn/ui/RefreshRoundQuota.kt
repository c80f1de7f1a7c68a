/*
 * Fetches the quota response, returning any thrown exception as a failed Result instead of
 * throwing.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.QuotaResponse

internal suspend fun MainViewModel.refreshRoundQuota(): Result<QuotaResponse> {
    return runCatching { dependencies.vpnRepository.quota() }
}
