package app.alrinor.vpn.ui

/** Which subscription-tab layout to show. */
enum class SubscriptionViewMode {
    GUEST,
    TRIAL,
    ACTIVE,
    EXPIRING,
    GRANT
}
