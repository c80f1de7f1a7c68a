/*
 * Asks the billing repository for a device-slot quote, always passing the fixed argument 1.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.DeviceSlotQuoteResponse

internal suspend fun MainViewModel.fetchSlotQuote(): DeviceSlotQuoteResponse = dependencies.billingRepository.deviceSlotQuote(1)
