package app.alrinor.vpn.ui

/** Why the total went down from the sticker. */
enum class DiscountReason {
    CREDIT,

    REFERRAL,

    PROMO,
}
