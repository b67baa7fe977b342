/*
 * Backs a screen of held sales by keeping the filter form, the loaded rows and the print and
 * delete progress in one HoldListUiState flow. Each filter setter stores a cleaned value and then
 * calls refresh, which queries the local database on the IO dispatcher. Printing loads one held
 * sale and passes it to ReceiptPrinter, then reports the outcome through printMessage and
 * printMessageIsError. Deleting takes two steps: requestDelete records the id, and confirmDelete removes the
 * sale from the server when it can, then removes it locally.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.LocalHoldRepository
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SuspendedHoldSync
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.printer.ReceiptPrinter
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HoldListViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Counts refresh calls. A query's rows are applied only while its token still equals this
     * counter, so a slower, older query cannot overwrite newer results.
     */
    private var queryToken = 0
    private val dbHelper = SwposDbHelper.getInstance(application)
    private val repository = LocalHoldRepository()
    private val sessionStore = SessionStore(application)
    private val apiConfigStore = ApiConfigStore(application)
    private val suspendedHoldSync = SuspendedHoldSync()
    private val _uiState = MutableStateFlow(HoldListUiState())
    val uiState: StateFlow<HoldListUiState> = _uiState.asStateFlow()

    init {
        // Loads the first page of rows using the default filter state.
        refresh()
    }

    fun onCustomerNameChange(value: String) {
        _uiState.update { it.copy(customerName = value.take(80)) }
        refresh()
    }

    fun onCustomerMobileChange(value: String) {
        // Non-digits are stripped before the length cap, so "+1 (555) 0100" becomes "15550100".
        _uiState.update { it.copy(customerMobile = value.filter(Char::isDigit).take(15)) }
        refresh()
    }

    fun onSalesIdChange(value: String) {
        _uiState.update { it.copy(salesId = value.filter(Char::isDigit).take(12)) }
        refresh()
    }

    fun onFromDateChange(date: LocalDate?) {
        _uiState.update { it.copy(fromDate = date) }
        refresh()
    }

    fun onToDateChange(date: LocalDate?) {
        _uiState.update { it.copy(toDate = date) }
        refresh()
    }

    fun printHold(id: Long) {
        // Only one print can run at a time. A second request made while printingId is set is
        // ignored.
        if (_uiState.value.printingId != null) return
        _uiState.update { it.copy(printingId = id, printMessage = null, printMessageIsError = false) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                val readableDatabase = dbHelper.readableDatabase
                val heldSale = repository.getHeldSaleDetail(readableDatabase, id)
                if (heldSale == null) {
                    // A missing hold becomes a failed Result, so it takes the same status-message
                    // path as a printer error.
                    Result.failure(IllegalStateException(appString(R.string.hold_not_found)))
                } else {
                    ReceiptPrinter.printHeldSale(
                        context = getApplication<Application>(),
                        db = dbHelper.readableDatabase,
                        holdId = heldSale.id,
                        customerId = heldSale.customerId,
                        customerName = heldSale.customerDisplayName,
                        employeeUsername = sessionStore.getEmployeeUsername().orEmpty(),
                        locationId = sessionStore.getLocationId(),
                        cartItems = heldSale.cartItems
                    )
                }
            }
            // printingId is cleared whatever the outcome. On failure the message shows the
            // exception text, or the exception's class name when that text is null or blank.
            _uiState.update {
                it.copy(
                    printingId = null,
                    printMessage = result.fold(
                        onSuccess = { appString(R.string.pos_receipt_printed) },
                        onFailure = { error ->
                            appString(
                                R.string.pos_print_failed,
                                error.message?.takeIf(String::isNotBlank) ?: error.javaClass.simpleName
                            )
                        }
                    ),
                    printMessageIsError = result.isFailure
                )
            }
        }
    }

    fun requestDelete(id: Long) {
        _uiState.update { it.copy(pendingDeleteId = id) }
    }

    fun dismissDelete() {
        _uiState.update { it.copy(pendingDeleteId = null) }
    }

    fun confirmDelete() {
        // With nothing pending, this does nothing.
        val id = _uiState.value.pendingDeleteId ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val writableDatabase = dbHelper.writableDatabase
                val serverSaleId = repository.serverSaleId(writableDatabase, id)
                // The API config is looked up only for holds that have a server sale id. Its first
                // and second values are passed on to deleteSale.
                val api = if (serverSaleId != null) suspendedHoldSync.api(apiConfigStore) else null
                if (serverSaleId != null && api != null) {
                    suspendedHoldSync.deleteSale(api.first, api.second, serverSaleId)
                }

                // This runs after any server call. When there is no server id or no API config,
                // only the local copy is removed.
                repository.deleteHeldSale(dbHelper.writableDatabase, id)
            }
            // Clears the confirmation first and then reloads, so the deleted row leaves the list.
            _uiState.update { it.copy(pendingDeleteId = null) }
            refresh()
        }
    }

    fun clearFilters() {
        _uiState.update {
            it.copy(
                customerName = "",
                customerMobile = "",
                salesId = "",
                fromDate = null,
                toDate = null
            )
        }
        refresh()
    }

    fun refresh() {
        // The token and the filter snapshot are taken before the coroutine starts, so the query
        // uses the filters as they stood at this call.
        val token = ++queryToken
        val snapshot = _uiState.value
        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) {
                var fromDate = snapshot.fromDate
                var toDate = snapshot.toDate
                // Accept a reversed date range by swapping the bounds.
                if (fromDate != null && toDate != null && fromDate.isAfter(toDate)) {
                    // A "from" of the 10th and a "to" of the 1st are queried as the 1st through
                    // the 10th.
                    val swapped = toDate
                    toDate = fromDate
                    fromDate = swapped
                }

                // The bounds are passed as CREATED_AT_FORMAT strings. The from-day starts at
                // 00:00:00 and the to-day ends at 23:59:59, so both end days are included.
                repository.getHeldSales(
                    db = dbHelper.readableDatabase,
                    customerName = snapshot.customerName,
                    customerMobileDigits = snapshot.customerMobile,
                    fromInclusive = fromDate?.atTime(LocalTime.MIN)?.format(CREATED_AT_FORMAT),
                    toInclusive = toDate?.atTime(23, 59, 59)?.format(CREATED_AT_FORMAT),
                    salesIdPrefix = snapshot.salesId
                )
            }

            // Drop results of a query that a newer refresh has superseded.
            if (token != queryToken) return@launch
            _uiState.update { it.copy(heldSales = rows) }
        }
    }

    private fun appString(resId: Int, vararg formatArgs: Any?): String {
        // Resolves a string resource through the application context, with optional format
        // arguments.
        return getApplication<Application>().getString(resId, *formatArgs)
    }

    private companion object {
        /**
         * Formats to seconds precision with no zone or offset, for example 00:00:00 for
         * LocalTime.MIN.
         */
        val CREATED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
