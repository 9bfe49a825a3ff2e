/*
 * Formatting helpers for the loan screens: amounts in KES, server date strings as readable dates,
 * and the number of days until a date. Both date helpers go through toLocalDateOrNull, so they
 * accept the same inputs.
 */
package com.example.okoamkenya.ui.loans

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Shillings with thousands separators; cents only where the amount has them: "KES 50,000", "KES 161.50". */
internal fun Double.fmtCurrency(): String =
    "KES " + String.format(Locale.US, if (this % 1.0 == 0.0) "%,.0f" else "%,.2f", this)

/** A server date (ISO instant or plain yyyy-MM-dd) as "16 Dec 2026"; anything unreadable is shown as it came. */
internal fun String.fmtDate(): String =
    toLocalDateOrNull()?.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)) ?: this

/**
 * A full instant is tried first and converted to the device's zone, so the local date can differ
 * from the UTC date. Otherwise only the first ten characters are parsed as yyyy-MM-dd, which
 * accepts a date-time without a zone.
 */
internal fun String.toLocalDateOrNull(): LocalDate? =
    runCatching { Instant.parse(this).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(take(10)) }.getOrNull()

/** Whole days from today to [date]; negative once it has passed, 0 when it cannot be read. */
internal fun daysUntil(date: String): Int =
    date.toLocalDateOrNull()?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt() } ?: 0
