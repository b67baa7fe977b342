/*
 * Drives the register-closing screen: it decides whether tracking is on and the register is open,
 * fills one amount field per payment type, records drawer additions and removals, and submits the
 * close. All screen state lives in one MutableStateFlow of ClosingUiState, and every handler
 * changes it through copy inside update. Field values come from the server status when online, or
 * from a local money snapshot when offline or when a request fails in a way
 * RegisterSessionStore.shouldQueue accepts. Closing takes two calls: requestClose validates and
 * shows a choice, then confirmClose may build a printable report from local tables, posts or
 * queues the close, and prints only after the close has succeeded.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.PaymentTypeOptions
import com.alravo.swpos.data.RegisterRepository
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.RegisterTracking
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RegisterCloseRequest
import com.alravo.swpos.network.RegisterStatusDto
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.SalePaymentDto
import com.alravo.swpos.printer.CloseReport
import com.alravo.swpos.printer.CloseReportRow
import com.alravo.swpos.printer.CloseReportSection
import com.alravo.swpos.util.ConnectivityHelper
import com.alravo.swpos.util.Money
import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each handler reads the current state and writes a full copy of it, so UI events run in order
 * against a single source of truth. Network and database work moves to Dispatchers.IO, and the
 * state is written back on viewModelScope.
 */
class ClosingViewModel(application: Application) : AndroidViewModel(application) {

    internal val dbHelper = SwposDbHelper.getInstance(application)
    internal val sessionStore = SessionStore(application)
    internal val apiConfigStore = ApiConfigStore(application)
    internal val repository = RegisterRepository()
    private val gson = Gson()
    /**
     * Because of type erasure, Gson needs this reflective Type to build a List<SalePaymentDto>
     * rather than a raw list when shiftPayments reads the payments_json column.
     */
    private val paymentListType: Type = object : TypeToken<List<SalePaymentDto>>() {}.type

    private val _uiState = MutableStateFlow(ClosingUiState())
    val uiState: StateFlow<ClosingUiState> = _uiState.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is created, so the screen's first state is LOADING,
     * not an empty READY form.
     */
    init {
        refresh()
    }

    /**
     * The checks run in a fixed order: the local tracking flag first, then connectivity, then the
     * server status. An untracked register never reaches the network, and an offline device never
     * tries a request.
     */
    fun refresh() {
        viewModelScope.launch {
            // The drawer is hidden and old errors are cleared, so a dialog left over from before
            // is not shown on top of the loading state.
            _uiState.update {
                it.copy(
                    mode = ClosingMode.LOADING,
                    errorMessage = null,
                    showDrawer = false,
                )
            }
            // The tracking flag is read from the local database, so the read runs on IO before any
            // network decision is made.
            val tracked = withContext(Dispatchers.IO) { trackingOn() }
            if (!tracked) {
                _uiState.update { it.copy(mode = ClosingMode.NOT_TRACKING) }
                return@launch
            }
            if (!ConnectivityHelper.isOnline(getApplication())) {
                applyLocalCloseState()
                return@launch
            }
            try {
                val status = withContext(Dispatchers.IO) { refreshStatus() }
                // keepCounted is false here, so a refresh replaces any counted amounts the user
                // has already typed with fresh empty fields.
                applyStatus(status, keepCounted = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Connectivity is checked again because it may have dropped during the call.
                // Errors that shouldQueue classifies as queueable are handled like being offline
                // and fall back to the local snapshot.
                if (!ConnectivityHelper.isOnline(getApplication()) || RegisterSessionStore.shouldQueue(e)) {
                    applyLocalCloseState()
                    return@launch
                }
                // A blank or missing exception message is replaced by the generic close-failed
                // string. The mode becomes READY, and the amounts stay as they already were in
                // state.
                val message = e.message?.takeIf { it.isNotBlank() } ?: appString(R.string.register_close_failed)
                _uiState.update { it.copy(mode = ClosingMode.READY, errorMessage = message) }
            }
        }
    }

    /**
     * Only the field whose paymentType matches exactly (case-sensitive) has its input changed. An
     * unknown type leaves the list unchanged. The raw text is stored and parsed only at close
     * time.
     */
    fun onAmountChange(paymentType: String, value: String) {
        _uiState.update { state ->
            state.copy(
                amounts = state.amounts.map { field ->
                    if (field.paymentType == paymentType) field.copy(input = value) else field
                },
            )
        }
    }

    fun onNotesChange(value: String) {
        _uiState.update { it.copy(notes = value) }
    }

    /**
     * Does nothing when there are no amount fields, because the drawer needs a payment type to
     * default to. Each opening clears the previous amount, note and error.
     */
    fun openDrawer(add: Boolean) {
        val current = _uiState.value
        if (current.amounts.isEmpty()) return
        _uiState.update {
            // Defaults to the cash type that RegisterTracking.cashType picks among the current
            // fields. If it finds none, the first field's type is used.
            val cashType = RegisterTracking.cashType(current.amounts.map { field -> field.paymentType })
                ?: current.amounts.first().paymentType
            it.copy(
                showDrawer = true,
                drawerIsAdd = add,
                drawerPaymentType = cashType,
                drawerAmount = "",
                drawerNote = "",
                drawerError = null,
            )
        }
    }

    /**
     * Dismissing is ignored while a movement is being submitted, so the drawer stays visible until
     * that request finishes.
     */
    fun dismissDrawer() {
        if (_uiState.value.drawerSubmitting) return
        _uiState.update { it.copy(showDrawer = false, drawerError = null) }
    }

    fun onDrawerType(value: String) {
        _uiState.update { it.copy(drawerPaymentType = value) }
    }

    fun onDrawerAmount(value: String) {
        _uiState.update { it.copy(drawerAmount = value) }
    }

    fun onDrawerNote(value: String) {
        _uiState.update { it.copy(drawerNote = value) }
    }

    /**
     * Validates before any I/O. The trimmed text must parse to a number above zero, so " 5.5 "
     * passes while "0", "-2" or "abc" set drawerError and stop. A register id and an employee id
     * from the session store are also required.
     */
    fun submitDrawer() {
        val current = _uiState.value
        if (current.drawerSubmitting || !current.showDrawer) return
        val amount = current.drawerAmount.trim().toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            _uiState.update { it.copy(drawerError = appString(R.string.register_invalid_amount)) }
            return
        }
        val registerId = sessionStore.getRegisterId()
        val employeeId = sessionStore.getEmployeeId()
        if (registerId == null || employeeId == null) {
            _uiState.update { it.copy(drawerError = appString(R.string.pos_error_missing_session)) }
            return
        }
        // The amount is rounded once, so the queued path and the network path carry the same
        // value.
        val rounded = Money.roundForApi(amount)
        // When offline, the movement is queued straight away with no request, and
        // drawerSubmitting stays set until the queued write has finished.
        if (!ConnectivityHelper.isOnline(getApplication())) {
            _uiState.update { it.copy(drawerSubmitting = true, drawerError = null) }
            queueDrawer(registerId, employeeId, current.drawerIsAdd, current.drawerPaymentType, rounded, current.drawerNote)
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(drawerSubmitting = true, drawerError = null) }
            try {
                // A missing subdomain or API key throws via error() inside this block. The catch
                // below then shows its message as the drawer error, unless shouldQueue classifies
                // the error as queueable.
                val status = withContext(Dispatchers.IO) {
                    submitDrawerStatus(registerId, employeeId, current, rounded)
                }
                // keepCounted is true: the server status rebuilds the fields, but the counts the
                // user has already typed are kept for each payment type.
                applyStatus(status, keepCounted = true)
                _uiState.update { it.copy(showDrawer = false, drawerSubmitting = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The movement is queued only when the device is offline or the error is
                // queueable. Otherwise the drawer stays open with the error, and drawerSubmitting
                // is cleared so the user can retry.
                if (ConnectivityHelper.isOnline(getApplication()) && !RegisterSessionStore.shouldQueue(e)) {
                    val message = e.message?.takeIf { it.isNotBlank() } ?: appString(R.string.register_drawer_failed)
                    _uiState.update { it.copy(drawerSubmitting = false, drawerError = message) }
                } else {
                    queueDrawer(
                        registerId,
                        employeeId,
                        current.drawerIsAdd,
                        current.drawerPaymentType,
                        rounded,
                        current.drawerNote,
                    )
                }
            }
        }
    }

    /**
     * Writes the movement to the local database, rebuilds the fields from the local snapshot while
     * keeping typed counts, then closes the drawer. When called from submitDrawer's catch,
     * drawerSubmitting stays true until this coroutine's final update.
     */
    private fun queueDrawer(
        registerId: Int,
        employeeId: Int,
        add: Boolean,
        paymentType: String,
        amount: Double,
        note: String,
    ) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                queueDrawerChange(
                    registerId,
                    employeeId,
                    add,
                    paymentType,
                    amount,
                    note,
                )
            }
            // Rebuilding runs only after the write has finished, so the snapshot is read after the
            // movement row is stored. keepCounted=true keeps the user's counted inputs.
            applyLocalCloseState(true)
            _uiState.update { it.copy(showDrawer = false, drawerSubmitting = false, drawerError = null) }
        }
    }

    /**
     * Converts through whole cents, so double values display with the same cent rounding as the
     * cent totals used in the report.
     */
    fun formattedMoney(amount: Double): String =
        Money.centsToDisplay(Money.toCents(amount))

    /**
     * Only validates and opens the print/no-print choice; nothing is posted here. It works only in
     * READY mode when nothing is being submitted.
     */
    fun requestClose() {
        val state = _uiState.value
        if (state.isSubmitting || state.mode != ClosingMode.READY) return
        // With no fields there is nothing to close, so the generic close-failed message is shown.
        if (state.amounts.isEmpty()) {
            _uiState.update { it.copy(errorMessage = appString(R.string.register_close_failed)) }
            return
        }
        // A null result from parseRegisterAmounts means at least one input could not be used, and
        // the choice dialog is not shown.
        if (parseRegisterAmounts(state.amounts) == null) {
            _uiState.update { it.copy(errorMessage = appString(R.string.register_invalid_amount)) }
            return
        }
        _uiState.update { it.copy(errorMessage = null, showCloseChoice = true) }
    }

    fun dismissCloseChoice() {
        if (_uiState.value.isSubmitting) return
        _uiState.update { it.copy(showCloseChoice = false) }
    }

    /**
     * The state is validated again, because inputs or the session may have changed between
     * requestClose and this confirmation. Each failure also closes the choice dialog, so the error
     * is visible.
     */
    fun confirmClose(printReport: Boolean) {
        val state = _uiState.value
        if (state.isSubmitting || state.mode != ClosingMode.READY) return
        val amounts = parseRegisterAmounts(state.amounts)
        if (amounts == null) {
            _uiState.update {
                it.copy(showCloseChoice = false, errorMessage = appString(R.string.register_invalid_amount))
            }
            return
        }
        val registerId = sessionStore.getRegisterId()
        val userId = sessionStore.getEmployeeId()
        if (registerId == null || userId == null) {
            _uiState.update {
                it.copy(showCloseChoice = false, errorMessage = appString(R.string.pos_error_missing_session))
            }
            return
        }
        // Blank notes are sent as null. The same parsed amounts map goes into both the request and
        // pushClose.
        val request = RegisterCloseRequest(
            registerId,
            userId,
            amounts,
            state.notes.ifBlank { null },
            null,
        )
        // isSubmitting is set before any I/O, and the guards in requestClose, confirmClose and
        // dismissCloseChoice check it, so a second tap during the close is ignored.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    showCloseChoice = false,
                    printError = null,
                )
            }
            // The report is built before pushClose. It therefore reads the register session and
            // local sales before syncAll and applyServerStatus touch the database.
            val report = if (printReport) {
                withContext(Dispatchers.IO) { buildCloseReport(state, registerId) }
            } else {
                null
            }
            // pushClose returns false only after it has already written the error and cleared
            // isSubmitting. Stopping here keeps the screen in READY so the user can retry.
            val posted = pushClose(request, registerId, userId, amounts, state.notes)
            if (!posted) return@launch
            if (report != null) {
                // A printer failure is caught, so it cannot undo a close that has already been
                // posted or queued. The mode still becomes CLOSED, and only printError is set.
                val printed = withContext(Dispatchers.IO) {
                    runCatching { printCloseReport(report).getOrThrow() }
                }
                // If the printer exception has a blank or missing message, the exception's class
                // simple name is used as the detail.
                val printError = printed.exceptionOrNull()
                if (printError != null) {
                    val detail = printError.message?.takeIf { it.isNotBlank() } ?: printError.javaClass.simpleName
                    _uiState.update {
                        it.copy(
                            mode = ClosingMode.CLOSED,
                            isSubmitting = false,
                            printError = appString(R.string.register_close_print_failed, detail),
                        )
                    }
                    return@launch
                }
            }
            // This is reached after a successful close when printing either succeeded or was not
            // requested.
            _uiState.update {
                it.copy(
                    mode = ClosingMode.CLOSED,
                    isSubmitting = false,
                    printError = null,
                )
            }
        }
    }

    /**
     * Builds the printable report from local tables only, on IO. Sections come in this order:
     * overall shift sales, then one section per cash field, then one per non-cash payment method.
     * Missing rows produce empty strings or the EMPTY placeholder, not exceptions.
     */
    internal fun closeReport(state: ClosingUiState, registerId: Int): CloseReport {
        val db = dbHelper.readableDatabase
        // The store name comes from the settings row with id 1. A missing row or a null column
        // gives "".
        val company = db.rawQuery("SELECT company FROM settings WHERE id = 1", null).use { c ->
            if (c.moveToFirst()) c.getString(0).orEmpty() else ""
        }
        val registerName = db.rawQuery(
            "SELECT name FROM registers WHERE register_id = ?",
            arrayOf(registerId.toString()),
        ).use { c ->
            if (c.moveToFirst()) c.getString(0).orEmpty() else ""
        }
        // session may be null. Its shift key and shift start are then passed to the shift filter
        // as nulls, and the meta rows fall back to placeholders.
        val session = RegisterSessionStore.get(db, registerId)
        val sales = shiftPayments(db, registerId, session?.shiftKey, session?.shiftStart)
        // The logged-in username from the session store is preferred. If it is missing or blank,
        // the current employee id is looked up in the employees table.
        val employee = sessionStore.getEmployeeUsername()?.takeIf { it.isNotBlank() }
            ?: employeeName(db, sessionStore.getEmployeeId())

        // The total row is the sum of subtotal_cents and tax_cents over the shift's sales.
        val salesRows = listOf(
            CloseReportRow(
                appString(R.string.register_close_report_sales_count),
                sales.count.toString(),
            ),
            CloseReportRow(
                appString(R.string.register_close_report_sales_subtotal),
                Money.centsToDisplay(sales.subtotalCents),
            ),
            CloseReportRow(
                appString(R.string.register_close_report_sales_tax),
                Money.centsToDisplay(sales.taxCents),
            ),
            CloseReportRow(
                appString(R.string.register_close_report_sales_total),
                Money.centsToDisplay(sales.subtotalCents + sales.taxCents),
            ),
        )

        // Only fields whose type is "cash" or "common_cash" (any case) get a drawer section with
        // counted and over/short rows.
        val cashFields = state.amounts.filter { isCashType(it.paymentType) }
        // Each cash field adds up every cash-alias key through sameTender. Example: byType
        // {"Cash": 30.00, "Card": 20.00} and taxCentsByType {"Cash": 200} give cashSubtotal 3000,
        // cashTax 200, expectedNet 2800 and, with no opening amount or drawer movements,
        // expectedTotal 3000. A count of "29.50" gives 2950, so overShort is -50 and the section
        // shows the short label with 0.50.
        val cashSections = cashFields
            .map { field ->
                val cashSubtotal = sales.byType.entries
                    .filter { sameTender(it.key, field.paymentType) }
                    .sumOf { Money.toCents(it.value) }
                val cashTax = sales.taxCentsByType.entries
                    .filter { sameTender(it.key, field.paymentType) }
                    .sumOf { it.value }
                val cashCount = sales.countByType.entries
                    .filter { sameTender(it.key, field.paymentType) }
                    .sumOf { it.value }
                // The net is clamped at zero. If the allocated tax is larger than the tender's
                // payments, the sales part of expectedTotal equals cashTax: a subtotal of 100
                // cents with 150 cents of tax gives net 0 and sales total 150. The opening amount
                // and drawer additions and removals are then applied to give the drawer total.
                val expectedNet = (cashSubtotal - cashTax).coerceAtLeast(0L)
                val expectedTotal = expectedNet + cashTax + Money.toCents(field.openAmount) +
                    Money.toCents(field.additions) - Money.toCents(field.subtractions)
                // Input that will not parse counts as 0 cents for the over/short maths, but the
                // rows below print the raw text, and the over/short row is left out.
                val counted = field.input.trim().toDoubleOrNull()
                val countedCents = Money.toCents(counted ?: 0.0)
                // Negative means the drawer is short, positive means it is over, and zero gets no
                // label and no row.
                val overShort = countedCents - expectedTotal
                val overShortLabel = when {
                    overShort < 0L -> appString(R.string.register_close_report_short)
                    overShort > 0L -> appString(R.string.register_close_report_more)
                    else -> null
                }
                CloseReportSection(
                    title = field.label,
                    rows = buildList {
                        add(
                            CloseReportRow(
                                appString(R.string.register_close_report_sales_count),
                                cashCount.toString(),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_close_report_sales_subtotal),
                                Money.centsToDisplay(expectedNet),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_close_report_tax),
                                Money.centsToDisplay(cashTax),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_additions),
                                formattedMoney(field.additions),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_subtractions),
                                formattedMoney(field.subtractions),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_expected),
                                Money.centsToDisplay(expectedTotal),
                            ),
                        )
                        add(
                            CloseReportRow(
                                appString(R.string.register_counted_amount),
                                if (counted != null) {
                                    // A numeric count is reformatted through cents, so "29.5"
                                    // prints the same way as the other money values.
                                    formattedMoney(counted)
                                } else {
                                    // Blank input prints as formatted zero. Input that does not
                                    // parse prints exactly as typed, after trimming.
                                    field.input.trim().ifBlank { formattedMoney(0.0) }
                                },
                            ),
                        )
                        // Over/short is only reported when the counted input is a number
                        if (counted != null && overShortLabel != null) {
                            add(
                                CloseReportRow(
                                    overShortLabel,
                                    Money.centsToDisplay(kotlin.math.abs(overShort)),
                                    bold = true,
                                ),
                            )
                        }
                    },
                )
            }

        // Non-cash methods match keys with a case-insensitive equals rather than sameTender, since
        // addPaymentMethod has already removed every cash alias.
        val methodSections = paymentMethods(db, state, sales).map { type ->
            val subtotal = sales.byType.entries
                .filter { it.key.equals(type, ignoreCase = true) }
                .sumOf { Money.toCents(it.value) }
            val tax = sales.taxCentsByType.entries
                .filter { it.key.equals(type, ignoreCase = true) }
                .sumOf { it.value }
            // The same zero clamp as the cash sections, so the total shown is net plus tax and
            // never drops below the tax.
            val net = (subtotal - tax).coerceAtLeast(0L)
            CloseReportSection(
                title = RegisterTracking.displayName(type),
                rows = listOf(
                    CloseReportRow(
                        appString(R.string.register_close_report_method_count),
                        countForType(sales.countByType, type).toString(),
                    ),
                    CloseReportRow(
                        appString(R.string.register_close_report_sales_subtotal),
                        Money.centsToDisplay(net),
                    ),
                    CloseReportRow(
                        appString(R.string.register_close_report_tax),
                        Money.centsToDisplay(tax),
                    ),
                    CloseReportRow(
                        appString(R.string.register_close_report_total),
                        Money.centsToDisplay(net + tax),
                    ),
                ),
            )
        }

        // Missing values print as the EMPTY dash instead of an empty cell. The cashier and
        // close-employee rows both show the current employee.
        val metaRows = buildList {
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_cashier),
                    employee.ifBlank { EMPTY },
                ),
            )
            // A log id of zero or less is treated as absent.
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_log_id),
                    session?.registerLogId?.takeIf { it > 0 }?.toString() ?: EMPTY,
                ),
            )
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_register),
                    registerName.ifBlank { appString(R.string.register_unnamed) },
                ),
            )
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_open_employee),
                    employeeName(db, session?.employeeIdOpen).ifBlank { EMPTY },
                ),
            )
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_close_employee),
                    employee.ifBlank { EMPTY },
                ),
            )
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_shift_start),
                    formatStamp(session?.shiftStart),
                ),
            )
            // The shift end is the device's clock at the moment the report is built, which is
            // before the close is posted.
            add(
                CloseReportRow(
                    appString(R.string.register_close_report_shift_end),
                    LocalDateTime.now().format(REPORT_TIME),
                ),
            )
        }

        // Trimmed notes are printed only when not blank. Each cash field adds an opening-amount
        // row, and its label gets the field label as a suffix only when there is more than one
        // cash field.
        val notes = state.notes.trim()
        return CloseReport(
            company = company,
            title = appString(R.string.register_close_report_title),
            headerRows = buildList {
                addAll(metaRows)
                if (notes.isNotBlank()) {
                    add(CloseReportRow(appString(R.string.register_notes), notes))
                }
                cashFields
                    .forEach { field ->
                        val label = if (cashFields.size == 1) {
                            appString(R.string.register_opening_amount)
                        } else {
                            "${appString(R.string.register_opening_amount)} (${field.label})"
                        }
                        add(CloseReportRow(label, formattedMoney(field.openAmount)))
                    }
            },
            sections = listOf(
                CloseReportSection(appString(R.string.register_shift_sales), salesRows),
            ) + cashSections + methodSections,
        )
    }

    /**
     * A null or non-positive id returns "" without querying. An id with no matching row also gives
     * "".
     */
    private fun employeeName(db: android.database.sqlite.SQLiteDatabase, employeeId: Int?): String {
        if (employeeId == null || employeeId <= 0) return ""
        return db.rawQuery(
            "SELECT username FROM employees WHERE id = ?",
            arrayOf(employeeId.toString()),
        ).use { c ->
            if (c.moveToFirst()) c.getString(0).orEmpty() else ""
        }
    }

    /**
     * Two tender names match when they are equal ignoring case, or when both are cash aliases. So
     * ("CASH", "common_cash") and ("Card", "card") both match, while ("Card", "Cash") does not.
     */
    private fun sameTender(left: String, right: String): Boolean {
        if (left.equals(right, ignoreCase = true)) return true
        return isCashType(left) && isCashType(right)
    }

    /**
     * Adds up counts across keys that differ only in case: {"Card": 2, "card": 1} gives 3 for
     * "card".
     */
    private fun countForType(amounts: Map<String, Int>, paymentType: String): Int =
        amounts.entries
            .filter { it.key.equals(paymentType, ignoreCase = true) }
            .sumOf { it.value }

    /**
     * Collects non-cash method names in a fixed priority: configured payment type options first,
     * then the screen's fields, then sales amounts, then sales counts. The first spelling seen for
     * a name is the one printed.
     */
    private fun paymentMethods(
        db: android.database.sqlite.SQLiteDatabase,
        state: ClosingUiState,
        sales: ShiftPayments,
    ): List<String> {
        // seen holds lowercase keys for de-duplication, while out keeps the original spelling in
        // first-seen order.
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<String>()
        PaymentTypeOptions.load(db).forEach { type ->
            addPaymentMethod(seen, out, type)
        }
        state.amounts.forEach { field -> addPaymentMethod(seen, out, field.paymentType) }
        sales.byType.keys.forEach { type -> addPaymentMethod(seen, out, type) }
        sales.countByType.keys.forEach { type -> addPaymentMethod(seen, out, type) }
        return out
    }

    /**
     * Blank names and cash aliases are dropped. The name is added only when its lowercase form is
     * new.
     */
    private fun addPaymentMethod(seen: MutableSet<String>, out: MutableList<String>, type: String) {
        val trimmed = type.trim()
        if (trimmed.isBlank() || isCashType(trimmed)) return
        // Locale.US gives case folding that is the same on every device, so names are
        // de-duplicated consistently whatever the device locale.
        if (seen.add(trimmed.lowercase(Locale.US))) out.add(trimmed)
    }

    /**
     * The two names accepted as cash, compared ignoring case. A sale line with a blank type is
     * stored as "Cash" and so also counts as cash.
     */
    private fun isCashType(type: String): Boolean =
        type.equals("cash", ignoreCase = true) || type.equals("common_cash", ignoreCase = true)

    /**
     * Tries each parse format in order and reformats the first one that succeeds into REPORT_TIME.
     * Blank input gives EMPTY, and input no format accepts is printed trimmed but otherwise
     * unchanged.
     */
    private fun formatStamp(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return EMPTY
        for (formatter in REPORT_PARSE) {
            try {
                return LocalDateTime.parse(trimmed, formatter).format(REPORT_TIME)
            } catch (_: DateTimeParseException) {
                // try next format
            }
        }
        return trimmed
    }

    /**
     * Reads every local sale for the register and keeps only those that saleBelongsToShift accepts
     * for this shift. It adds up the sale count, subtotal and tax in cents, payment amounts per
     * type, tax shares per type and the number of sales per type.
     */
    private fun shiftPayments(
        db: android.database.sqlite.SQLiteDatabase,
        registerId: Int,
        shiftKey: String?,
        shiftStart: String?,
    ): ShiftPayments {
        var count = 0
        var subtotalCents = 0L
        var taxCents = 0L
        val byType = LinkedHashMap<String, Double>()
        val taxByType = LinkedHashMap<String, Long>()
        val saleCountByType = LinkedHashMap<String, Int>()
        // Columns 0, 1 and 2 are read by position, so the SELECT order must stay payments_json,
        // subtotal_cents, tax. A null tax_cents becomes 0 through COALESCE.
        db.rawQuery(
            """
            SELECT payments_json, subtotal_cents, COALESCE(tax_cents, 0), created_at, shift_key
            FROM local_sales
            WHERE register_id = ?
            """.trimIndent(),
            arrayOf(registerId.toString()),
        ).use { cursor ->
            val shiftKeyIdx = cursor.getColumnIndexOrThrow("shift_key")
            val createdIdx = cursor.getColumnIndexOrThrow("created_at")
            while (cursor.moveToNext()) {
                // Null columns are passed as null rather than read with getString, so
                // saleBelongsToShift sees absent values as null.
                val saleShiftKey = if (cursor.isNull(shiftKeyIdx)) null else cursor.getString(shiftKeyIdx)
                val createdAt = if (cursor.isNull(createdIdx)) null else cursor.getString(createdIdx)
                if (!RegisterSessionStore.saleBelongsToShift(saleShiftKey, createdAt, shiftKey, shiftStart)) {
                    continue
                }
                count += 1
                subtotalCents += cursor.getLong(1)
                val saleTax = cursor.getLong(2)
                taxCents += saleTax
                // Malformed or null JSON becomes an empty list. The sale still counts toward the
                // shift totals, but it adds nothing to the per-type maps or the tax allocation.
                val payments = runCatching {
                    gson.fromJson<List<SalePaymentDto>>(cursor.getString(0), paymentListType)
                }.getOrNull().orEmpty()
                // The sale's tax is split across its payment lines before those lines are added to
                // byType.
                addSaleTax(taxByType, payments, saleTax)
                // Types go into a set, so a sale paid with two Card lines raises the Card sale
                // count by one, not two.
                val typesOnSale = linkedSetOf<String>()
                payments.forEach { pay ->
                    val type = pay.payment_type.takeIf { it.isNotBlank() } ?: "Cash"
                    byType[type] = (byType[type] ?: 0.0) + pay.amount
                    typesOnSale.add(type)
                }
                typesOnSale.forEach { type ->
                    saleCountByType[type] = (saleCountByType[type] ?: 0) + 1
                }
            }
        }
        // Amounts per type stay in currency units, while tax per type is in cents. Callers convert
        // byType with Money.toCents.
        return ShiftPayments(count, subtotalCents, taxCents, byType, taxByType, saleCountByType)
    }

    /**
     * Holds the shift totals in the units set by shiftPayments: the counts are numbers of sales,
     * byType is in currency units, and the other sums are in cents.
     */
    private data class ShiftPayments(
        val count: Int,
        val subtotalCents: Long,
        val taxCents: Long,
        val byType: Map<String, Double>,
        val taxCentsByType: Map<String, Long>,
        val countByType: Map<String, Int>,
    )

    private fun addSaleTax(
        into: MutableMap<String, Long>,
        lines: List<SalePaymentDto>,
        taxCents: Long,
    ) {
        /**
         * No lines or zero tax means there is nothing to allocate, and the map is left unchanged.
         */
        if (lines.isEmpty() || taxCents == 0L) return
        val weights = lines.map { Money.toCents(it.amount).coerceAtLeast(0L) }
        val total = weights.sum()
        /**
         * If every weight is zero there is no proportion to use, so the tax goes to no type at
         * all.
         */
        if (total <= 0L) return
        var allocated = 0L
        lines.forEachIndexed { index, pay ->
            val share = if (index == lines.lastIndex) {
                taxCents - allocated
            } else {
                taxCents * weights[index] / total
            }
            allocated += share
            // A blank type gets the same "Cash" default as in shiftPayments, so tax shares and
            // payment amounts land under the same key.
            val type = pay.payment_type.takeIf { it.isNotBlank() } ?: "Cash"
            into[type] = (into[type] ?: 0L) + share
        }
    }

    /**
     * Used when the server cannot be reached. No register id, no session or a session that is not
     * open all lead to ALREADY_CLOSED. Otherwise the fields come from the local money snapshot,
     * and the pending-sync notice is always set, whether or not anything is actually pending.
     */
    private suspend fun applyLocalCloseState(keepCounted: Boolean = false) {
        val snapshot = withContext(Dispatchers.IO) {
            val regId = sessionStore.getRegisterId() ?: return@withContext null
            val session = RegisterSessionStore.get(dbHelper.readableDatabase, regId)
            if (session == null || !session.isOpen) return@withContext null
            RegisterSessionStore.moneySnapshot(dbHelper.readableDatabase, regId)
        }
        if (snapshot == null) {
            _uiState.update {
                it.copy(
                    mode = ClosingMode.ALREADY_CLOSED,
                    errorMessage = null,
                    noticeMessage = null,
                )
            }
            return
        }
        // Counted inputs are carried over by payment type only when asked for, as after a queued
        // drawer movement.
        val keepValues = if (keepCounted) {
            _uiState.value.amounts.associate { it.paymentType to it.input }
        } else {
            emptyMap()
        }
        _uiState.update {
            it.copy(
                mode = ClosingMode.READY,
                errorMessage = null,
                amounts = registerAmountFieldsFromStatus(
                    types = snapshot.types,
                    previous = snapshot.previous,
                    openAmounts = snapshot.openAmounts,
                    sales = snapshot.sales,
                    additions = snapshot.additions,
                    subtractions = snapshot.subtractions,
                    expected = snapshot.expected,
                    keepInput = keepValues,
                ),
                noticeMessage = appString(R.string.register_pending_sync),
            )
        }
    }

    /**
     * Returns true when the close was either posted or stored locally, and false after writing a
     * visible error. When offline, the close is saved for later and the screen still moves to
     * CLOSED.
     */
    private suspend fun pushClose(
        request: RegisterCloseRequest,
        registerId: Int,
        userId: Int,
        amounts: Map<String, Double>,
        notes: String,
    ): Boolean {
        if (!ConnectivityHelper.isOnline(getApplication())) {
            withContext(Dispatchers.IO) {
                RegisterSessionStore.saveOfflineClose(dbHelper.writableDatabase, request)
            }
            return true
        }
        return try {
            withContext(Dispatchers.IO) {
                val subdomain = apiConfigStore.getSubdomain() ?: error(appString(R.string.sync_missing_subdomain))
                val api = RetrofitFactory.create(subdomain)
                val apiKey = apiConfigStore.getApiKey() ?: error(appString(R.string.sync_missing_api_key))
                val db = dbHelper.writableDatabase
                // syncAll runs before the close call, so whatever it sends reaches the server
                // ahead of the close. An exception from it skips the close call and goes to the
                // same error handling.
                RegisterSessionStore.syncAll(
                    api,
                    apiKey,
                    db,
                    RetrofitFactory.v1SalesUrl(subdomain),
                )
                // The returned server status is written to the local register session straight
                // away.
                val serverStatus = repository.close(api, apiKey, registerId, userId, amounts, notes, null)
                RegisterSessionStore.applyServerStatus(db, registerId, serverStatus)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // As in refresh, being offline or a queueable error turns the failure into a locally
            // queued close that counts as success.
            if (!ConnectivityHelper.isOnline(getApplication()) || RegisterSessionStore.shouldQueue(e)) {
                withContext(Dispatchers.IO) {
                    RegisterSessionStore.saveOfflineClose(dbHelper.writableDatabase, request)
                }
                true
            } else {
                // Other failures show the exception message, or the generic message if it is
                // blank, and clear isSubmitting so the form can be submitted again.
                val message = e.message?.takeIf { it.isNotBlank() } ?: appString(R.string.register_close_failed)
                _uiState.update { it.copy(isSubmitting = false, errorMessage = message) }
                false
            }
        }
    }

    /**
     * Strings are resolved through the application context, so the ViewModel holds no Activity
     * reference.
     */
    internal fun appString(resId: Int): String = getApplication<Application>().getString(resId)

    private fun appString(resId: Int, arg: String): String =
        getApplication<Application>().getString(resId, arg)

    /**
     * Returns the pending-sync notice only when there is a register id and RegisterSessionStore
     * reports pending work for it.
     */
    private fun pendingNotice(): String? {
        val registerId = sessionStore.getRegisterId() ?: return null
        if (!RegisterSessionStore.hasPendingWork(dbHelper.readableDatabase, registerId)) return null
        return appString(R.string.register_pending_sync)
    }

    /**
     * Applies the server's view of the register. A null tracking_enabled or a null open counts as
     * false, through the != true checks.
     */
    private fun applyStatus(status: RegisterStatusDto, keepCounted: Boolean) {
        if (status.tracking_enabled != true) {
            _uiState.update { it.copy(mode = ClosingMode.NOT_TRACKING) }
            return
        }
        if (status.open != true) {
            _uiState.update { it.copy(mode = ClosingMode.ALREADY_CLOSED) }
            return
        }
        // When the server sends no tracked payment types, the locally configured tracked types are
        // used, so the form is never built with no types just because that list was empty.
        val types = status.track_payment_types.ifEmpty {
            RegisterTracking.types(dbHelper.readableDatabase)
        }
        // Counted inputs are carried over only after a drawer movement. A plain refresh passes an
        // empty map.
        val keepValues = if (keepCounted) {
            _uiState.value.amounts.associate { it.paymentType to it.input }
        } else {
            emptyMap()
        }
        _uiState.update {
            it.copy(
                mode = ClosingMode.READY,
                errorMessage = null,
                amounts = registerAmountFieldsFromStatus(
                    types = types,
                    previous = status.previous_closings,
                    openAmounts = status.open_amounts,
                    sales = status.payment_sales,
                    additions = status.additions,
                    subtractions = status.subtractions,
                    expected = status.expected_closeout,
                    keepInput = keepValues,
                ),
                noticeMessage = pendingNotice(),
            )
        }
    }

    /**
     * A missing register id, subdomain or API key throws IllegalStateException with a localized
     * message. refresh catches it and shows that message unless shouldQueue classifies it as
     * queueable.
     */
    internal suspend fun loadStatus(): RegisterStatusDto {
        val registerId = sessionStore.getRegisterId() ?: error(appString(R.string.pos_error_missing_session))
        val subdomain = apiConfigStore.getSubdomain() ?: error(appString(R.string.sync_missing_subdomain))
        val api = RetrofitFactory.create(subdomain)
        val apiKey = apiConfigStore.getApiKey() ?: error(appString(R.string.sync_missing_api_key))
        return repository.getStatus(api, apiKey, registerId)
    }

    private companion object {
        /**
         * A dash placeholder printed wherever a report value is missing.
         */
        const val EMPTY = "—"
        /**
         * Locale.US fixes the month abbreviation and AM/PM marker, so the printed time looks the
         * same on every device.
         */
        val REPORT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US)
        /**
         * Tried in order by formatStamp: the T-separated and space-separated forms with whole
         * seconds, then ISO_LOCAL_DATE_TIME, which also accepts fractional seconds.
         */
        val REPORT_PARSE = listOf(
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        )
    }
}
