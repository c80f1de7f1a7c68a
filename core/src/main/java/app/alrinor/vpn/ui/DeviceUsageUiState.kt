package app.alrinor.vpn.ui

/** Active device count and the device allowance, if any. */
data class DeviceUsageUiState(
    val active: Int,
    val allowance: Int?,
)
