package snr.keikopos.util

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus

enum class DateFilter { TODAY, THIS_WEEK, THIS_MONTH, LAST_MONTH, CUSTOM }

/** Inclusive date range, both ends "yyyy-MM-dd". */
data class DateRange(val from: String, val to: String)

/** Maps the history filter labels; an unknown label means today. */
fun mapLabelToDateFilter(label: String): DateFilter = when (label.trim()) {
    "Minggu Ini" -> DateFilter.THIS_WEEK
    "Bulan Ini" -> DateFilter.THIS_MONTH
    "Bulan Lalu" -> DateFilter.LAST_MONTH
    "Custom" -> DateFilter.CUSTOM
    else -> DateFilter.TODAY
}

/**
 * This week starts on Monday; this month and this week end today; last month is the whole
 * previous month. Custom uses [start]/[end] (only their first 10 characters), a blank end
 * falling back to today and a blank start to the end.
 */
fun resolveDateRange(filter: DateFilter, today: LocalDate, start: String, end: String): DateRange {
    val firstOfMonth = LocalDate(today.year, today.month, 1)
    return when (filter) {
        DateFilter.TODAY -> DateRange(today.toString(), today.toString())
        DateFilter.THIS_WEEK -> DateRange(today.minus(today.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY).toString(), today.toString())
        DateFilter.THIS_MONTH -> DateRange(firstOfMonth.toString(), today.toString())
        DateFilter.LAST_MONTH -> {
            val lastMonthStart = firstOfMonth.minus(1, DateTimeUnit.MONTH)
            DateRange(lastMonthStart.toString(), firstOfMonth.minus(1, DateTimeUnit.DAY).toString())
        }
        DateFilter.CUSTOM -> {
            val to = end.trim().take(10).ifBlank { today.toString() }
            DateRange(start.trim().take(10).ifBlank { to }, to)
        }
    }
}
