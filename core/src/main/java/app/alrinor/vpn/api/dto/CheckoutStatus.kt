/*
 * Names the integer checkout status codes, 0 through 5, as constants.
 */
package app.alrinor.vpn.api.dto

/** Numeric checkout status codes. */
object CheckoutStatus {
    const val CREATED = 0
    const val PAID = 1
    const val ACTIVATED = 2
    const val FAILED = 3
    const val ORPHANED = 4
    const val CANCELLED = 5
}
