package app.alrinor.vpn.ui

/**
 * Ожидание завершения оплаты: код связки, ссылка на оплату, сумма и способ оплаты.
 */
data class CheckoutUiState(
    val linkCode: String,
    val paymentUrl: String,
    val amountRub: Double,
    val paymentMethod: Int,
    /** Тип ожидаемого результата оплаты; по умолчанию 0. */
    val kind: Int = 0,
)
