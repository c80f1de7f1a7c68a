package app.alrinor.vpn.ui

import app.alrinor.vpn.platform.defaultLocale
import app.alrinor.vpn.platform.displayCountry as platformDisplayCountry

import java.util.Locale

/**
 * Локализованное название страны подключения. Если платформа не даёт названия для кода,
 * возвращается [fallback].
 */
object CountryNames {
    /**
     * @param countryCode ISO-3166 2-буквенный код ("NL", "DE", …).
     * @param fallback имя страны на случай, если [countryCode] не разрешается в название.
     */
    fun displayCountry(
        countryCode: String,
        fallback: String,
        locale: Locale = defaultLocale(),
    ): String {
        // Kotlin's uppercase() is locale-invariant, so " nl" resolves like "NL" under any locale.
        val code = countryCode.trim().uppercase()
        // A null from the platform lookup falls back to the caller's name.
        return platformDisplayCountry(code, locale) ?: fallback
    }
}
