package app.alrinor.vpn.net

/**
 * Reachability check for the underlay path.
 */
fun interface UnderlayProbe {
    /**
     * UNKNOWN means no verdict, distinct from DEAD, which is a failed probe.
     */
    suspend fun probe(): LinkState

    // Null object: no probe available means the path is not externally confirmed.
    object Unknown : UnderlayProbe {
        override suspend fun probe(): LinkState = LinkState.UNKNOWN
    }
}
