package app.alrinor.vpn.desktop.update

/** Phase of the update lifecycle. */
enum class UpdateState {
    /**
     * Declaration order fixes ordinal and values(), so reordering changes both.
     */
    IDLE,
    DISABLED,
    CHECKING,
    DOWNLOADING,
    READY,
    INSTALLING,
    FAILED,
}
