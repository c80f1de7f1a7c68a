package app.alrinor.vpn.ui

/**
 * The user's appearance preference. `wire` is the stable stored value; don't renumber.
 */
enum class ThemeMode(val wire: Int) {
    SYSTEM(0),
    LIGHT(1),
    DARK(2);

    /** Resolve to the concrete palette: SYSTEM follows the OS, LIGHT/DARK are explicit. */
    fun isDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        val DEFAULT = DARK

        /**
         * Null or unknown stored values fall back to DEFAULT (DARK), so fromWire(7) gives DARK.
         */
        fun fromWire(value: Int?): ThemeMode = entries.firstOrNull { it.wire == value } ?: DEFAULT
    }
}
