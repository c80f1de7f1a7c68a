/*
 * Routing modes keyed by a stored tag; unknown or null tags fall back to FULL, and non-premium
 * users always get FULL.
 */
package app.alrinor.vpn.tunnel

enum class RoutingMode(val tag: String) {
    FULL("full"),
    SMART("smart");

    companion object {
        fun fromTag(tag: String?): RoutingMode = entries.firstOrNull { it.tag == tag } ?: FULL

        fun effective(saved: RoutingMode, isPremium: Boolean): RoutingMode =
            if (isPremium) saved else FULL
    }
}
