package app.alrinor.vpn.api.dto

/**
 * Payment kinds:
 * - SUBSCRIPTION: a subscription purchase
 * - DEVICE_SLOTS: additional device slots
 */
object PaymentKinds {
    /**
     * Kinds number from zero, unlike payment method IDs, which start at one.
     */
    const val SUBSCRIPTION = 0
    const val DEVICE_SLOTS = 1
}
