package app.alrinor.vpn.tunnel

/**
 * Which traffic the VPN captures. [FULL] tunnels everything; [SMART] keeps
 * Russian destinations direct ([RussiaRoutes], [RussiaDomains]). Unknown tags
 * fall back to [FULL].
 */
enum class RoutingMode(val tag: String) {
    FULL("full"),
    SMART("smart");

    companion object {
        /**
         * Null or unrecognised tags, including a different letter case, resolve to FULL.
         */
        fun fromTag(tag: String?): RoutingMode =
            entries.firstOrNull { it.tag == tag } ?: FULL
    }
}
