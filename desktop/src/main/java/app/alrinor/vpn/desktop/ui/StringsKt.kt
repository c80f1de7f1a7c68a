/*
 * Shared helpers for the string tables: plural picks a Russian word form, formatRub renders
 * rubles, and stringsFor plus LocalStrings deliver the Strings for a Lang to Compose.
 */
@file:JvmName("StringsKt")

package app.alrinor.vpn.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import kotlin.math.abs

/** Русская множественная форма: one (1), few (2–4), many (остальное, включая 11–14). */
fun plural(count: Int, one: String, few: String, many: String): String {
    val n = abs(count)
    val mod100 = n % 100
    // Checked before the last digit so 12 gives many, not few, and 111 many, not one.
    if (mod100 in 11..14) return many
    return when (n % 10) {
        1 -> one
        2, 3, 4 -> few
        else -> many
    }
}

/** Рубли: целые без копеек ("1200 ₽"), иначе два знака после запятой. */
fun formatRub(value: Double): String =
    if (value == value.toLong().toDouble()) "${value.toLong()} ₽" else "%.2f ₽".format(value)

fun stringsFor(lang: Lang): Strings = if (lang == Lang.EN) EnStrings else RuStrings

val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf<Strings> { RuStrings }
