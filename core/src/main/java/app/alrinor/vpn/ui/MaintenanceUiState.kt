package app.alrinor.vpn.ui

/**
 * Состояние плановых работ в UI. [blocking] — глобальный режим работ.
 */
data class MaintenanceUiState(
    val blocking: Boolean,
    val message: String?,
    val eta: String?,
    val infoUrl: String?,
)
