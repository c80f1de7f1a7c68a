/*
 * Slot screen state; the defaults describe an idle screen with no offer.
 */
package app.alrinor.vpn.ui

data class SlotUiState(
    val loading: Boolean = false,
    val offer: SlotOffer? = null,
    val buying: Boolean = false,
    val error: ErrorKey? = null,
    val priceConfirm: SlotPriceConfirmUiState? = null
)
