/*
 * Computes sales reports from the local database and publishes them as one observable state,
 * loading today's report as soon as it is created. Choosing a range marks the state as loading. A
 * coroutine then runs three queries on the IO dispatcher, sharing one start boundary. They produce
 * the overall count and total, a payment-type breakdown parsed from each sale's JSON, and
 * per-employee totals, all written back in a single update.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.util.Money
import java.lang.reflect.Type
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ReportViewModel(application: Application) : AndroidViewModel(application) {

    private val dbHelper = SwposDbHelper.getInstance(application)
    private val gson = Gson()
    /**
     * Gson needs the full generic type to build a list of PaymentLineDto instead of untyped maps.
     */
    private val paymentListType: Type = object : TypeToken<List<PaymentLineDto>>() {}.type

    /**
     * Starts as loading so the screen can show progress before the first computation finishes.
     */
    private val _uiState = MutableStateFlow(ReportUiState(isLoading = true))
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        load(ReportRange.TODAY)
    }

    fun onRangeSelected(range: ReportRange) {
        load(range)
    }

    private fun load(range: ReportRange) {
        // The range and the loading flag change together, so the selector shows the new choice
        // while the numbers are still being computed.
        _uiState.update { it.copy(selectedRange = range, isLoading = true) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Database work runs off the main thread
            val report = withContext(Dispatchers.IO) { compute(range) }
            _uiState.update {
                it.copy(
                    selectedRange = range,
                    totalSalesCount = report.count,
                    totalSalesCents = report.totalCents,
                    byPaymentType = report.byPaymentType,
                    byEmployee = report.byEmployee,
                    isLoading = false
                )
            }
        }
    }

    private data class ComputedReport(
        val count: Int,
        val totalCents: Long,
        val byPaymentType: List<Pair<String, Long>>,
        val byEmployee: List<Triple<Int, String, Long>>
    )

    private fun compute(range: ReportRange): ComputedReport {
        /**
         * The SQL compares created_at as text, so this start boundary only filters correctly
         * because a fixed-width pattern like this one sorts the same way as time.
         */
        val start = rangeStart(range).format(CREATED_AT_FORMAT)
        val db = dbHelper.readableDatabase

        var count = 0
        var totalCents = 0L
        /**
         * COUNT and the COALESCEd SUM always return exactly one row, so an empty range gives 0 and
         * 0; a null tax counts as zero.
         */
        db.rawQuery(
            """
            SELECT COUNT(*), COALESCE(SUM(subtotal_cents + COALESCE(tax_cents, 0)), 0)
            FROM local_sales
            WHERE created_at >= ?
            """.trimIndent(),
            arrayOf(start)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
                totalCents = cursor.getLong(1)
            }
        }

        val byPaymentMap = mutableMapOf<String, Long>()
        db.rawQuery(
            """
            SELECT payments_json
            FROM local_sales
            WHERE created_at >= ?
            """.trimIndent(),
            arrayOf(start)
        ).use { cursor ->
            val idx = cursor.getColumnIndexOrThrow("payments_json")
            while (cursor.moveToNext()) {
                val payments = parsePayments(cursor.getString(idx))
                payments.forEach { payment ->
                    val key = payment.payment_type.ifBlank { "unknown" }
                    byPaymentMap[key] = (byPaymentMap[key] ?: 0L) + Money.toCents(payment.amount)
                }
            }
        }

        val byEmployee = mutableListOf<Triple<Int, String, Long>>()
        /**
         * The LEFT JOIN keeps sales whose employee row is missing, labelled 'Unknown', and rows
         * come back with the largest total first.
         */
        db.rawQuery(
            """
            SELECT s.employee_id, COALESCE(e.username, 'Unknown'), COALESCE(SUM(s.subtotal_cents + COALESCE(s.tax_cents, 0)), 0)
            FROM local_sales s
            LEFT JOIN employees e ON e.id = s.employee_id
            WHERE s.created_at >= ?
            GROUP BY s.employee_id
            ORDER BY SUM(s.subtotal_cents + COALESCE(s.tax_cents, 0)) DESC
            """.trimIndent(),
            arrayOf(start)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                byEmployee.add(
                    Triple(
                        cursor.getInt(0),
                        cursor.getString(1) ?: "",
                        cursor.getLong(2)
                    )
                )
            }
        }

        return ComputedReport(
            count = count,
            totalCents = totalCents,
            byPaymentType = byPaymentMap.entries
                .map { it.key to it.value }
                .sortedByDescending { it.second },
            byEmployee = byEmployee
        )
    }

    private fun parsePayments(raw: String?): List<PaymentLineDto> {
        // Null, blank or malformed JSON gives an empty list, so a bad row drops out of the payment
        // breakdown but still counts in the totals. orEmpty covers the JSON literal null, for
        // which Gson returns null.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<PaymentLineDto>>(raw, paymentListType).orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun rangeStart(range: ReportRange): LocalDateTime {
        val today = LocalDate.now()
        val date = when (range) {
            ReportRange.TODAY -> today
            // Weeks start on Monday: on a Wednesday this goes back two days, and on a Monday it
            // stays on the same day.
            ReportRange.THIS_WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            ReportRange.THIS_MONTH -> today.withDayOfMonth(1)
        }
        // Midnight of the chosen day, with no upper bound, so every sale from that moment onward
        // is included.
        return date.atTime(LocalTime.MIN)
    }

    private companion object {
        val CREATED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
