/*
 * Display data for one location entry, with its badge and selection, favorite and lock flags.
 */
package app.alrinor.vpn.ui

data class LocationRow(
    val id: String,
    val title: String,
    val subtitle: String?,
    val countryCode: String,
    val badge: LocationBadge,
    val selected: Boolean,
    val favorite: Boolean,
    val locked: Boolean,
)
