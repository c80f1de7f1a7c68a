package app.alrinor.vpn.ui

/** Everything the screen renders. */
data class DevicesUiState(
    val loading: Boolean = false,
    val view: DevicesView? = null,
    /** Device id currently being revoked. */
    val revoking: String? = null,
    val confirm: DeviceRowUi? = null,
    val error: ErrorKey? = null,
)
