package app.alrinor.vpn.split

/**
 * Which installed apps participate in the tunnel. [mode] decides how [packages]
 * applies; the config is inactive when the mode is OFF or the list is empty.
 */
data class SplitTunnelConfig(
    val mode: SplitTunnelMode,
    val packages: Set<String>,
) {
    /**
     * A non-OFF mode with no packages is treated as inactive, the same as OFF.
     */
    val isActive: Boolean get() = mode != SplitTunnelMode.OFF && packages.isNotEmpty()

    companion object {
        val OFF = SplitTunnelConfig(mode = SplitTunnelMode.OFF, packages = emptySet())
    }
}
