package app.alrinor.vpn.net

/** Snapshot of the device's underlay (physical) network. */
data class NetworkStatus(
    val online: Boolean,
    val validated: Boolean,
    val transport: NetworkTransport,
    /** Opaque identity for the active underlay. */
    val handle: Long,
) {
    companion object {
        /**
         * UNKNOWN reports online and validated. It shares handle 0 with OFFLINE, so handle alone
         * can't tell them apart.
         */
        val UNKNOWN = NetworkStatus(online = true, validated = true, transport = NetworkTransport.OTHER, handle = 0)
        val OFFLINE = NetworkStatus(online = false, validated = false, transport = NetworkTransport.NONE, handle = 0)
    }
}
