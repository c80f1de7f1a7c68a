/*
 * Supplies JVM-backed helpers for coroutine dispatch, the clock, UUIDs, ISO-8601 parsing, number
 * formatting and locale lookups. Country names and date strings are resolved against a
 * caller-supplied Locale, and dates are always rendered in UTC.
 */
package app.alrinor.vpn.platform

import java.io.IOException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** [CoroutineDispatcher] for blocking I/O. */
internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

internal fun epochMillis(): Long = System.currentTimeMillis()

internal fun randomUuid(): String = UUID.randomUUID().toString()

/**
 * Text without a UTC offset fails to parse and yields null instead of throwing.
 */
internal fun parseIso8601Seconds(text: String): Long? =
    runCatching { OffsetDateTime.parse(text).toEpochSecond() }.getOrNull()

internal fun isIoException(error: Throwable): Boolean = error is IOException

internal fun currentLanguage(): String = Locale.getDefault().language

/**
 * Uses the JVM's default format locale, so the decimal separator follows it; 3.14159 with 2 digits
 * gives 3.14 or 3,14.
 */
internal fun formatDecimal(value: Double, digits: Int): String =
    String.format("%.${digits}f", value)

internal fun defaultLocale(): Locale = Locale.getDefault()

internal fun localeForLanguageTag(tag: String): Locale = Locale.forLanguageTag(tag)

/**
 * Yields null for non-ISO codes, and when the lookup gives a blank name or just echoes the code.
 */
internal fun displayCountry(countryCode: String, locale: Locale): String? =
    if (countryCode in isoCountries) {
        Locale.Builder().setRegion(countryCode).build().getDisplayCountry(locale)
            .takeIf { it.isNotBlank() && !it.equals(countryCode, ignoreCase = true) }
    } else {
        null
    }

/**
 * Built once on first use and reused for every lookup.
 */
private val isoCountries: Set<String> by lazy { Locale.getISOCountries().toSet() }

internal fun lowercaseIn(text: String, locale: Locale): String = text.lowercase(locale)

internal fun formatDayMonth(epochSeconds: Long, locale: Locale): String =
    format(epochSeconds, pattern = "d MMMM", locale = locale)

internal fun formatDayMonthYear(epochSeconds: Long, locale: Locale): String =
    format(epochSeconds, pattern = "d MMMM yyyy", locale = locale)

/**
 * Converts in UTC, so near midnight the printed day can differ from the device's local day.
 */
private fun format(epochSeconds: Long, pattern: String, locale: Locale): String =
    OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern(pattern, locale))
