package app.alrinor.vpn.desktop.ui

import java.util.Locale

/**
 * Desktop-shell language list. RU is the default for unknown codes.
 */
enum class Lang(val code: String, val display: String) {
    RU("ru", "Русский"),
    EN("en", "English"),
    ;

    val locale: Locale get() = Locale.forLanguageTag(code)

    companion object {
        // Exact, case-sensitive match; null or unknown codes give RU, whereas fromSystem falls
        // back to EN.
        fun fromCode(code: String?): Lang = entries.firstOrNull { it.code == code } ?: RU

        /**
         * Maps a system language to a [Lang]. Any non-Russian locale falls back to English.
         */
        fun fromSystem(localeLanguage: String): Lang =
            if (localeLanguage.lowercase().startsWith("ru")) RU else EN
    }
}
