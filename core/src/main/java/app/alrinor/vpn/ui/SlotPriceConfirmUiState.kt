package app.alrinor.vpn.ui

/** Подтверждение новой цены слота. */
data class SlotPriceConfirmUiState(
    val shownRub: Double,
    val chargedRub: Double,
    val linkCode: String,
    val paymentUrl: String,
    val paymentMethod: Int,
    val daysRemaining: Int
)
