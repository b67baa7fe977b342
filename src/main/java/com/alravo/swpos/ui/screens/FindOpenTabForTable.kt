/*
 * Looks up an open tab for a table on the IO dispatcher, counting only tabs from the last twelve
 * hours.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.OpenTab

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PosViewModel.findOpenTabForTable(table: String): OpenTab? =
    withContext(Dispatchers.IO) {
        // The cutoff is local wall-clock time twelve hours back, formatted without a zone or
        // fractional seconds.
        val cutoff = LocalDateTime
            .now()
            .minusHours(12)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
        salesRepository.findOpenTab(dbHelper.readableDatabase, table, cutoff)
    }
