package app.alrinor.vpn.ui

/** Причина, по которой экран не даёт купить, в терминах домена. */
enum class SlotRefusal {
    /** Нет подписки. */
    NO_SUBSCRIPTION,

    /** Цена ниже минимальной. */
    BELOW_MINIMUM_PRICE,

    /**
     * Buying requires signing in first.
     */
    SIGN_IN_REQUIRED,

    /**
     * Refusal that matches none of the named reasons.
     */
    UNKNOWN,
}
