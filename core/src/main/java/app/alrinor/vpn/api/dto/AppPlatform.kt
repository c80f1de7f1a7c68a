package app.alrinor.vpn.api.dto

/**
 * Платформа клиента с целочисленным wire-кодом и отображаемым именем.
 */
enum class AppPlatform(val wire: Int, val displayName: String) {
    /**
     * Wire codes are matched by fromWire, so changing one breaks decoding.
     */
    ANDROID(1, "Android"),
    IOS(2, "iOS"),
    WINDOWS(3, "Windows"),
    MACOS(4, "macOS"),
    LINUX(5, "Linux");

    /**
     * Настольная платформа клиента (Windows/macOS/Linux).
     */
    val isDesktop: Boolean
        get() = this == WINDOWS || this == MACOS || this == LINUX

    companion object {
        /**
         * Returns null for a null value or any code with no matching entry.
         */
        fun fromWire(value: Int?): AppPlatform? =
            entries.firstOrNull { it.wire == value }
    }
}
