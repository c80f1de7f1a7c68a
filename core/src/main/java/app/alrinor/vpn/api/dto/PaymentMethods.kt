package app.alrinor.vpn.api.dto

/**
 * Payment method IDs: 1 = card, 2 = SBP.
 */
object PaymentMethods {
    /**
     * Const values are copied into call sites, so renumbering requires recompiling code that uses
     * them.
     */
    const val CARD = 1
    const val SBP = 2
}
