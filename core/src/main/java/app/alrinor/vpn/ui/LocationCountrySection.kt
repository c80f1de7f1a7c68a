/*
 * A single country string grouping its location rows; data-class equality compares both fields.
 */
package app.alrinor.vpn.ui

data class LocationCountrySection(
    val country: String,
    val rows: List<LocationRow>,
)
