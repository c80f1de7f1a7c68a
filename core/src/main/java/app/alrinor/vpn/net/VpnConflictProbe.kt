package app.alrinor.vpn.net

/**
 * Read-only probe for a foreign VPN overlay that holds the OS default route.
 * A null result means no overlay was detected or the probe is not supported.
 */
interface VpnConflictProbe {
    /** The foreign VPN overlay currently holding the default route, or null when none is detected. */
    suspend fun foreignVpnHoldingDefaultRoute(): ForeignVpn?

    /** No-op probe that never reports a foreign VPN. */
    object None : VpnConflictProbe {
        // Always null, so callers using this probe never see a conflict and must treat null as "no
        // overlay".
        override suspend fun foreignVpnHoldingDefaultRoute(): ForeignVpn? =
            null
    }
}
