/*
 * Groups promo refusal codes as integer compile-time constants.
 */
package app.alrinor.vpn.api.dto

object PromoRefusals {
    const val FIRST_PURCHASE_ONLY = 1
}
