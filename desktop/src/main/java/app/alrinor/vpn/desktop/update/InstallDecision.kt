package app.alrinor.vpn.desktop.update

/**
 * When a downloaded update is allowed to start installing. [install] tells whether the decision
 * means installing now.
 */
enum class InstallDecision(val install: Boolean) {
    /**
     * Only the NOW_ values have install set; DISABLED and WAIT_BUSY never install.
     */
    DISABLED(false),

    WAIT_BUSY(false),

    NOW_ASKED(true),

    NOW_FORCED(true),

    NOW_DISCONNECTED(true),

    NOW_IDLE(true),
    ;
}
