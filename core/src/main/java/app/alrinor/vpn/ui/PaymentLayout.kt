package app.alrinor.vpn.ui

/**
 * The payment presentation: an optional pending checkout, the offered payment
 * buttons (the first one is the [primary] method), and the note shown above them.
 */
data class PaymentLayout(
    val waiting: CheckoutUiState?,
    val buttons: List<PaymentChannel>,
    val buttonsBusy: Boolean,
    val planSelected: Boolean,
    val note: PaymentNote,
) {
    /**
     * first() throws on an empty list, so buttons must never be empty; primary, isPrimary and
     * botIsPrimary all rely on it.
     */
    val primary: PaymentChannel get() = buttons.first()
    fun isPrimary(channel: PaymentChannel): Boolean = primary == channel
    val showCard: Boolean get() = PaymentChannel.CARD in buttons
    val showSbp: Boolean get() = PaymentChannel.SBP in buttons
    val botIsPrimary: Boolean get() = primary == PaymentChannel.BOT
    /** Payment buttons are locked while a payment is starting/in-flight. */
    val canPay: Boolean get() = !buttonsBusy
    /** In-app methods can only start once a plan is chosen and nothing is in-flight. */
    val canPayInApp: Boolean get() = !buttonsBusy && planSelected
}
