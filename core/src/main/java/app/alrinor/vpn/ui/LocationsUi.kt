/*
 * Complete picker state that LocationsPresentation.build returns for the locations list.
 */
package app.alrinor.vpn.ui

data class LocationsUi(
    val showAuto: Boolean,
    val autoSelected: Boolean,
    val recent: List<LocationRow>,
    val countries: List<LocationCountrySection>,
    val isEmpty: Boolean,
)
