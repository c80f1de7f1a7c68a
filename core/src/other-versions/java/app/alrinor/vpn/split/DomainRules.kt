package app.alrinor.vpn.split

/**
 * Domains kept OFF the VPN. Orthogonal to [SplitTunnelConfig]: that one routes by
 * *application*, this routes by *domain*.
 */
data class DomainRules(val bypass: Set<String>) {
    /**
     * An empty set means nothing bypasses; OFF is that state.
     */
    fun isActive(): Boolean = bypass.isNotEmpty()

    companion object {
        val OFF = DomainRules(bypass = emptySet())
    }
}
