package app.alrinor.vpn.ui

import app.alrinor.vpn.platform.formatDecimal

/**
 * Formats a ruble amount, e.g. 49.0 → "49 ₽" (integer-valued, no decimals); other
 * amounts are rendered with two decimals, followed by a space and ₽.
 */
fun formatRub(value: Double): String {
    // toLong truncates, so 49.5 gives 49, fails the equality and takes the two-decimal branch.
    val whole = value.toLong()
    return if (value == whole.toDouble()) "$whole ₽" else "${formatDecimal(value, 2)} ₽"
}
