/*
 * Turns a server list plus the user's selection, favorites, recent history and search text into
 * the location picker's state. build removes the "auto" server, applies the query and favorites
 * filter, then derives both the capped recent rows and the per-country sections from that same
 * filtered set, so both follow the search. toggleFavorite and recordRecent return new collections,
 * which the caller stores and passes back into build.
 */
package app.alrinor.vpn.ui

import app.alrinor.vpn.api.dto.ServerItem
import app.alrinor.vpn.platform.defaultLocale
import java.util.Locale

object LocationsPresentation {
    /**
     * Caps both the stored recent history and the number of recent rows shown.
     */
    const val RECENT_LIMIT = 3

    fun build(
        servers: List<ServerItem>,
        selectedServerId: String?,
        favoriteIds: Set<String>,
        recentIds: List<String>,
        query: String,
        favoritesOnly: Boolean,
        locale: Locale = defaultLocale(),
    ): LocationsUi {
        val q = query.trim()
        // The automatic entry appears only when there is no search text and the favorites filter
        // is off.
        val showAuto = q.isEmpty() && !favoritesOnly
        // "auto" is shown through showAuto and autoSelected rather than as a row, so it never
        // appears in the recent or country lists.
        val real = servers.filter { it.id != "auto" }
        val filtered = real.filter {
            matches(it, q, locale) && (!favoritesOnly || it.id in favoriteIds)
        }

        val byId = filtered.associateBy { it.id }
        // Keeps history order and drops ids that are filtered out or absent; e.g. history [x, y,
        // z, w] with y filtered out gives rows x, z, w.
        val recent = recentIds.mapNotNull { byId[it] }
            .take(RECENT_LIMIT)
            .map { row(it, selectedServerId, favoriteIds, countryName(it, locale), it.city) }

        // Sections keep each country's first-appearance order, titled from the group's first
        // server; these rows use the city as title, while recent rows use the country name with
        // the city as subtitle.
        val countries = filtered.groupBy { it.country }.map { (_, list) ->
            LocationCountrySection(
                countryName(list.first(), locale),
                list.map { row(it, selectedServerId, favoriteIds, it.city, null) },
            )
        }

        // While auto is shown the list never counts as empty, even with no matching servers.
        val isEmpty = !showAuto && recent.isEmpty() && countries.isEmpty()
        return LocationsUi(showAuto, selectedServerId == "auto", recent, countries, isEmpty)
    }

    fun canSelect(server: ServerItem): Boolean = !server.locked

    fun toggleFavorite(current: Set<String>, serverId: String): Set<String> {
        // "auto" can never become a favorite, so the set comes back unchanged.
        if (serverId == "auto") return current
        return if (current.contains(serverId)) current - serverId else current + serverId
    }

    fun recordRecent(current: List<String>, serverId: String): List<String> {
        if (serverId == "auto") return current
        // Moves the id to the front without duplicating it, then trims; e.g. [a, b, c] plus b
        // gives [b, a, c], and plus d gives [d, a, b].
        val next = listOf(serverId) + current.filter { it != serverId }
        return next.take(RECENT_LIMIT)
    }

    private fun matches(server: ServerItem, query: String, locale: Locale): Boolean {
        if (query.isEmpty()) return true
        // Case-insensitive substring match on the raw country field, the localized country name or
        // the city.
        return server.country.contains(query, ignoreCase = true) ||
            countryName(server, locale).contains(query, ignoreCase = true) ||
            server.city.contains(query, ignoreCase = true)
    }

    private fun countryName(server: ServerItem, locale: Locale): String =
        CountryNames.displayCountry(server.countryCode, server.country, locale)

    private fun row(
        server: ServerItem,
        selectedServerId: String?,
        favoriteIds: Set<String>,
        title: String,
        subtitle: String?,
    ): LocationRow {
        // A locked server is badged premium even if it is also available on the free tier.
        val badge = when {
            server.locked -> LocationBadge.PREMIUM
            server.availableOnFree -> LocationBadge.FREE
            else -> LocationBadge.NONE
        }
        return LocationRow(
            id = server.id,
            title = title,
            subtitle = subtitle,
            countryCode = server.countryCode,
            badge = badge,
            selected = server.id == selectedServerId,
            favorite = server.id in favoriteIds,
            locked = server.locked,
        )
    }
}
