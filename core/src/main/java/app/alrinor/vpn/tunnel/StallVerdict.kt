package app.alrinor.vpn.tunnel

/**
 * Outcome of comparing one window of tunnel traffic against the stall floors.
 */
data class StallVerdict(
    val kind: Kind,
    /** The window length this verdict covers; 0 when no comparison was made. */
    val windowMillis: Long = 0,
    val txDelta: Long = 0,
    val rxDelta: Long = 0,
    /** Required outbound bytes for [windowMillis] of proof of life; 0 when unknown. */
    val txFloor: Long = 0,
    /** Required inbound bytes for [windowMillis] of proof of life; 0 when unknown. */
    val rxFloor: Long = 0,
    /** Last handshake, in ms; null when there is none. */
    val lastHandshakeMillis: Long? = null,
) {
    /**
     * SUSPECT is the one-sided case: bytes leave but too few come back. IDLE is the case where
     * neither direction moves.
     */
    enum class Kind {
        /** Too early to judge; no proof of life has been established yet. */
        WARMING_UP,

        /**
         * No comparison is possible: the floors were not sized, or a counter
         * could not be read.
         */
        UNOBSERVED,

        /** Neither direction moved meaningfully: an inactive tunnel. */
        IDLE,

        /** Traffic is flowing and clears the floors. */
        HEALTHY,

        /**
         * The outbound clears the floor while the inbound stays below it.
         */
        SUSPECT,
    }
}
