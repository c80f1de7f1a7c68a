package app.alrinor.vpn.ui

/** The action a renewal/upgrade picker row resolves to. */
enum class RevokeAction {
    /** Selectable; no device chip. */
    NONE,

    /** The current plan with nothing to revoke. */
    EXPLAIN_CURRENT,

    /** Revoke devices beyond the row's cap. */
    REVOKE,
}
