package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.QuotaResponse

/**
 * Loads the current quota. Used by [MainViewModel.syncEntitlement].
 */
suspend fun MainViewModel.loadQuota(): QuotaResponse =
    dependencies.vpnRepository.quota()
