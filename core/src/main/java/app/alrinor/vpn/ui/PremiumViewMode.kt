package app.alrinor.vpn.ui

/** The presentation the Premium screen shows — see [PremiumPresentation.viewMode]. */
enum class PremiumViewMode {
    /** Not a Premium subscriber: the conversion / plan-picker page. */
    STOREFRONT,

    /** A paid Premium subscriber: the management cabinet. */
    CABINET,

    /** On the free device trial. */
    TRIAL,
}
