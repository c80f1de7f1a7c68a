package app.alrinor.vpn.split

/**
 * Which apps are tunneled vs left direct.
 *
 * [OFF]: every app goes through the VPN.
 * [EXCLUDE]: listed apps bypass the VPN.
 * [INCLUDE]: only listed apps are routed through the VPN.
 *
 * Unknown or missing stored values fall back to [OFF].
 */
enum class SplitTunnelMode(val storageValue: String) {
    OFF("off"),
    EXCLUDE("exclude"),
    INCLUDE("include");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "OFF" or any unknown string yields OFF.
         */
        fun fromStorage(value: String?): SplitTunnelMode =
            entries.firstOrNull { it.storageValue == value } ?: OFF
    }
}
