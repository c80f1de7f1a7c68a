package app.alrinor.vpn.net

/**
 * Result of an underlay reachability probe.
 */
enum class LinkState {
    /** Probe succeeded. */
    ALIVE,

    /** Probe failed. */
    DEAD,

    /** Probe was not run, or the state is not yet determinable. */
    UNKNOWN,
}
