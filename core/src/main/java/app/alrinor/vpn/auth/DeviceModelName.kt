package app.alrinor.vpn.auth

import app.alrinor.vpn.shared.DisplayNames

/**
 * Builds a display name for a device from its manufacturer and model.
 */
internal object DeviceModelName {
    private const val UNKNOWN = "unknown"

    /**
     * Canonical spellings for manufacturers whose official name uses special casing,
     * keyed by the lowercase name.
     */
    private val KNOWN_SPELLINGS: Map<String, String> = listOf(
        "HMD", "HMD Global", "HTC", "LG", "TCL", "ZTE",
        "OnePlus", "ASUS", "OPPO", "ZUK", "BQ",
    ).associateBy { it.lowercase() }

    /**
     * Prefixes the model with the manufacturer only when the model doesn't already
     * start with it as a whole word, so models that embed the manufacturer aren't doubled.
     * Blank values and an "unknown" manufacturer are ignored.
     */
    fun compose(manufacturer: String?, model: String?): String? {
        // A blank model becomes null.
        val name = model?.trim()?.takeIf { it.isNotEmpty() }
        val brand = manufacturer?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals(UNKNOWN, ignoreCase = true) }
            ?.let { capitalize(it) }
        // With no usable manufacturer, the model is returned as-is, possibly null.
        if (brand == null) return name
        if (name == null) return brand
        // Manufacturer "Google" with model "google" yields just "Google".
        if (brand.equals(name, ignoreCase = true)) return brand
        val startsWithBrand = DisplayNames.startsWithWord(name, brand)
        // Manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7".
        return if (startsWithBrand) name else "$brand $name"
    }

    /**
     * Canonical spelling when known; otherwise values with no capital letter get their
     * first character upper-cased (`"samsung"` -> `"Samsung"`), and values that already
     * carry any capital letter pass through unchanged.
     */
    private fun capitalize(value: String): String {
        // "oneplus" or "ONEPLUS" both map to "OnePlus".
        val canonical = KNOWN_SPELLINGS[value.lowercase()]
        if (canonical != null) return canonical
        // Any existing capital keeps the caller's casing, so "McLaren" stays.
        if (value.any { it.isUpperCase() }) return value
        return value.replaceFirstChar { it.uppercaseChar() }
    }
}
