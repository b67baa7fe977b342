/*
 * Holds an inclusive calendar date range and sync option for an export, and turns the dates into
 * created_at text bounds that cover whole days.
 */
package com.alravo.swpos.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Rango de fechas del lote de exportación (calendario, inclusivo). */
data class SalesBatchFilter(
    val fromDate: LocalDate,
    val toDate: LocalDate,
    val unsyncedOnly: Boolean,
) {
    /**
     * Swaps reversed dates so the range is never empty; the bounds assume this was called first.
     */
    fun normalized(): SalesBatchFilter =
        if (fromDate.isAfter(toDate)) {
            copy(fromDate = toDate, toDate = fromDate)
        } else {
            this
        }

    fun fromBound(): String =
        fromDate.atTime(LocalTime.MIN).format(CREATED_AT)

    fun toBound(): String =
        toDate.atTime(LocalTime.of(23, 59, 59)).format(CREATED_AT)

    companion object {
        private val CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
