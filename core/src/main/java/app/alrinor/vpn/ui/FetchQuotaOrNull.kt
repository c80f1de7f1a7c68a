/*
 * Fetches quota from the repository, returning null whenever the call throws.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.QuotaResponse

suspend fun fetchQuotaOrNull(model: MainViewModel): QuotaResponse? =
    runCatching { model.dependencies.vpnRepository.quota() }.getOrNull()
