package app.alrinor.vpn.net

/** A point-in-time snapshot of internet connectivity. */
data class NetworkStatus(
    /** Whether a network with internet access is attached. */
    val online: Boolean,
    /** Whether the network passed connectivity validation. */
    val validated: Boolean,
    /** How the device is attached to the network. */
    val transport: NetworkTransport,
    /** Fingerprint of the active default network; 0 when nothing is attached. */
    val handle: Long,
    /** Opaque identifier of the default network's configuration, or null when unknown. */
    val id: String? = null,
    /** Whether the default network exposes a routable IPv6 address, or null when unknown. */
    val ipv6: Boolean? = null,
) {
    /**
     * Both presets carry handle 0, the "nothing attached" fingerprint. UNKNOWN reports online and
     * validated so nothing is blocked before the first sample, while OFFLINE reports neither.
     */
    companion object {
        /** Before the first sample lands: assume reachable. */
        val UNKNOWN = NetworkStatus(
            online = true,
            validated = true,
            transport = NetworkTransport.OTHER,
            handle = 0L,
        )

        /** No usable network at all. */
        val OFFLINE = NetworkStatus(
            online = false,
            validated = false,
            transport = NetworkTransport.NONE,
            handle = 0L,
        )
    }
}
