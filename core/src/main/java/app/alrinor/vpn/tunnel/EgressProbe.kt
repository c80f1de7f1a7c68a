package app.alrinor.vpn.tunnel

/**
 * Checks whether traffic actually leaves the device through the tunnel.
 */
interface EgressProbe {
    /**
     * Suspends while probing; false means egress through the tunnel was not confirmed.
     */
    suspend fun hasEgress(): Boolean
}
