/*
 * Fetches the quota through the view model's repository and turns any thrown exception into a
 * failed Result.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.QuotaResponse

private class QuotaFetch(
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke(): Result<QuotaResponse> =
        runCatching { viewModel.dependencies.vpnRepository.quota() }
}
