package app.alrinor.vpn.split

/**
 * How per-app split tunneling is applied. OFF routes every app through the
 * tunnel; EXCLUDE bypasses only the listed packages; INCLUDE routes only the
 * listed packages and bypasses the rest.
 */
enum class SplitTunnelMode(val storageValue: String) {
    /**
     * These strings are persisted. Renaming one makes existing stored values read back as OFF.
     */
    OFF("off"),
    EXCLUDE("exclude"),
    INCLUDE("include");

    /**
     * Unknown or null values map to OFF, not DEFAULT, so every app is routed through the tunnel.
     */
    companion object {
        /** EXCLUDE is the default per-app behaviour. */
        val DEFAULT: SplitTunnelMode = EXCLUDE

        /** Parses a stored value, treating unknown or null values as OFF. */
        fun fromStorage(value: String?): SplitTunnelMode =
            entries.firstOrNull { it.storageValue == value }
                ?: OFF
    }
}
