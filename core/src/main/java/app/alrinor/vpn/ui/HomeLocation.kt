/*
 * Selected-server location built by HomePresentation.selectedLocation, where country falls back to
 * city and then server id when blank.
 */
package app.alrinor.vpn.ui

data class HomeLocation(
    val countryCode: String,
    /** Локализованное название страны. */
    val country: String,
    val city: String,
)
