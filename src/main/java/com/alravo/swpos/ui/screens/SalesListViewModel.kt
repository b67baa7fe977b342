/*
 * Backs the sales list screen. It reads local_sales from SQLite for a date range and an optional
 * sync_status filter, builds a detail view for one sale from its stored cart and payment JSON,
 * refreshes sales from the server and reprints receipts. All screen state sits in one
 * MutableStateFlow that each public action copies and updates. Any action that changes the filters
 * then calls loadSales, which drops results from superseded queries. Database work runs inside
 * withContext(Dispatchers.IO). The resync methods mark their sale ids as busy before launching and
 * always re-query the list and the selected detail in a finally block.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.database.Cursor
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.SalePaymentDto
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.printer.ReceiptPrinter
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.Money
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

/** Status filter value that lists sales of every sync status. */
const val STATUS_ALL = "ALL"

class SalesListViewModel(application: Application) : AndroidViewModel(application) {
    internal val dbHelper = SwposDbHelper.getInstance(application)
    private val apiConfigStore = ApiConfigStore(application)
    internal val salesRepository = LocalSalesRepository()
    private val gson = Gson()
    /**
     * Gson needs these TypeTokens to keep the generic element type at runtime. With a plain List
     * class it would produce untyped maps instead of SaleCartItemDto and SalePaymentDto objects.
     */
    private val cartListType = SalesListViewModelCartListType().type
    private val paymentListType = SalesListViewModelPaymentListType().type
    /**
     * Generation counter for loadSales. It is read and written only outside the IO blocks, in code
     * running on viewModelScope, so a later call always sees the earlier increment.
     */
    internal var salesQueryToken = 0
    internal val _uiState = MutableStateFlow(SalesListUiState())
    val uiState: StateFlow<SalesListUiState> = _uiState.asStateFlow()

    /**
     * The first list loads as soon as the view model exists, using whatever filters
     * SalesListUiState starts with.
     */
    init {
        loadSales()
    }

    /**
     * The state is updated before loadSales because loadSales reads the filters from
     * _uiState.value. Reversing the two lines would query with the old date.
     */
    fun onFromDateChange(date: LocalDate) {
        _uiState.update { it.copy(fromDate = date) }
        loadSales()
    }

    fun onToDateChange(date: LocalDate) {
        _uiState.update { it.copy(toDate = date) }
        loadSales()
    }

    fun onStatusFilterChange(status: String) {
        _uiState.update { it.copy(statusFilter = status) }
        loadSales()
    }

    /**
     * Each call takes a new token. A result is applied only if no newer call has started
     * meanwhile. Example: call A gets token 1 and call B gets token 2. If A's query finishes after
     * B's, 1 != 2 and A's stale list is discarded.
     */
    fun loadSales() {
        val token = ++salesQueryToken
        // The filters are captured before launching, so the query uses the values in effect when
        // the call was made.
        val state = _uiState.value
        viewModelScope.launch {
            salesListViewModelLoadSales(token, state)
        }
    }

    /**
     * Opens one sale and makes sure it appears in the list behind the detail. The date range is
     * widened to include the sale's creation date, and the status filter is reset to "ALL".
     */
    fun openSale(localId: Long) {
        viewModelScope.launch {
            val createdDate = withContext(Dispatchers.IO) {
                salesListViewModelOpenSaleCreated(localId)
            }
            val detail = withContext(Dispatchers.IO) { salesListViewModelOpenSaleDetail(localId) }
            _uiState.update { current ->
                val expandedFrom = if (createdDate != null && createdDate.isBefore(current.fromDate)) {
                    createdDate
                } else {
                    current.fromDate
                }
                val expandedTo = if (createdDate != null && createdDate.isAfter(current.toDate)) {
                    createdDate
                } else {
                    current.toDate
                }
                current.copy(
                    fromDate = expandedFrom,
                    toDate = expandedTo,
                    statusFilter = STATUS_ALL,
                    selectedSaleDetail = detail,
                    reprintStatus = null,
                )
            }
            // Runs after the update so the new query reads the widened range and the "ALL" filter.
            loadSales()
        }
    }

    /**
     * Unlike openSale, this keeps the current filters. Clearing reprintStatus stops a print result
     * for another sale from showing on this detail.
     */
    fun selectSale(saleId: Long) {
        viewModelScope.launch {
            val detail = withContext(Dispatchers.IO) { SaleDetailLoader(this@SalesListViewModel, saleId)() }
            _uiState.update {
                it.copy(selectedSaleDetail = detail, reprintStatus = null)
            }
        }
    }

    fun dismissDetail() {
        _uiState.update { it.copy(selectedSaleDetail = null, reprintStatus = null) }
    }

    /**
     * Refreshes every sale currently listed, so the active filters decide the scope.
     */
    fun resyncSales() {
        val state = _uiState.value
        // Refuses to start while any resync is running, whether bulk or single, so the two kinds
        // never overlap.
        if (state.resyncingAll || state.resyncingSaleIds.isNotEmpty()) {
            return
        }
        val saleIds = state.sales.map { it.id }
        if (saleIds.isEmpty()) {
            _uiState.update {
                it.copy(
                    syncMessage = getApplication<Application>().getString(R.string.sales_resync_none),
                    syncMessageIsError = false,
                )
            }
            return
        }

        // Marks all ids busy before the coroutine starts. A repeated tap then hits the guard above
        // even before any network work begins.
        _uiState.update {
            it.copy(
                resyncingAll = true,
                resyncingSaleIds = it.resyncingSaleIds + saleIds,
                syncMessage = null,
            )
        }
        viewModelScope.launch {
            var message: String? = null
            var partial = false
            try {
                val session = openApi()
                if (session == null) {
                    message = missingApiMessage()
                    partial = true
                } else {
                    // The sales are refreshed one after another on IO. Each result is null on
                    // success or an error text on failure.
                    // Example: 5 ids where 3 results are null gives 3 updated and 2 failed, so the
                    // partial message is used with syncMessageIsError = true.
                    val (updatedCount, failedCount) = withContext(Dispatchers.IO) {
                        salesListViewModelResyncSalesCounts(saleIds, session)
                    }
                    val app = getApplication<Application>()
                    if (failedCount == 0) {
                        message = app.getString(R.string.sales_resync_updated, updatedCount)
                        partial = false
                    } else {
                        message = app.getString(R.string.sales_resync_partial, updatedCount, failedCount)
                        partial = true
                    }
                }
            } finally {
                // The finally block runs whether the try finished or threw, so the busy flags are
                // always cleared. It re-reads the state because the filters or selection may have
                // changed during the resync.
                val latest = _uiState.value
                val refreshedSales = withContext(Dispatchers.IO) {
                    salesListViewModelResyncSalesRows(latest)
                }
                val selectedId = latest.selectedSaleDetail?.id
                val refreshedDetail = when {
                    // The open detail is reloaded only if it was part of this batch. Any other
                    // selection is kept as it is.
                    selectedId == null || selectedId !in saleIds ->
                        latest.selectedSaleDetail
                    else ->
                        withContext(Dispatchers.IO) { salesListViewModelResyncSalesDetail(selectedId) }
                }
                _uiState.update { current ->
                    current.copy(
                        sales = refreshedSales,
                        selectedSaleDetail = refreshedDetail,
                        resyncingAll = false,
                        resyncingSaleIds = current.resyncingSaleIds - saleIds.toSet(),
                        syncMessage = message,
                        syncMessageIsError = partial,
                    )
                }
            }
        }
    }

    /**
     * Refreshes a single sale. This is blocked during a bulk resync or while the same id is
     * already running, but different ids may refresh at the same time.
     */
    fun resyncSale(saleId: Long) {
        val state = _uiState.value
        if (state.resyncingAll || saleId in state.resyncingSaleIds) {
            return
        }
        _uiState.update {
            it.copy(
                resyncingSaleIds = it.resyncingSaleIds + saleId,
                syncMessage = null,
            )
        }
        viewModelScope.launch {
            var message: String? = null
            var partial = false
            try {
                val session = openApi()
                if (session == null) {
                    message = missingApiMessage()
                    partial = true
                } else {
                    val error = withContext(Dispatchers.IO) {
                        salesListViewModelResyncSaleError(saleId, session)
                    }
                    // A null result from refreshOne means the sale was updated. Otherwise the
                    // returned text is shown as the message.
                    if (error == null) {
                        message = getApplication<Application>().getString(R.string.sales_sync_updated)
                        partial = false
                    } else {
                        message = error
                        partial = true
                    }
                }
            } finally {
                val latest = _uiState.value
                val refreshedSales = withContext(Dispatchers.IO) {
                    salesListViewModelResyncSaleRows(latest)
                }
                val refreshedDetail = when {
                    // The detail is reloaded only if it is showing this sale. The current value is
                    // read at this point, not when the refresh started.
                    latest.selectedSaleDetail?.id != saleId -> latest.selectedSaleDetail
                    else -> withContext(Dispatchers.IO) { salesListViewModelResyncSaleDetail(saleId) }
                }
                _uiState.update { current ->
                    current.copy(
                        sales = refreshedSales,
                        selectedSaleDetail = refreshedDetail,
                        resyncingSaleIds = current.resyncingSaleIds - saleId,
                        syncMessage = message,
                        syncMessageIsError = partial,
                    )
                }
            }
        }
    }

    /**
     * printReceipt returns a Result. If the failure has a blank or null message, the exception's
     * class name is shown instead, so the text is never empty.
     */
    fun reprintSale(saleId: Long) {
        viewModelScope.launch {
            val result = ReceiptPrinter.printReceipt(
                context = getApplication<Application>(),
                db = dbHelper.readableDatabase,
                localSaleId = saleId,
            )
            val message = result.fold(
                onSuccess = {
                    getApplication<Application>().getString(R.string.pos_receipt_printed)
                },
                onFailure = { error ->
                    getApplication<Application>().getString(
                        R.string.pos_print_failed,
                        error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName,
                    )
                },
            )
            _uiState.update { it.copy(reprintStatus = message) }
        }
    }

    /**
     * Returns null and logs if either the subdomain or the API key is null or blank. Otherwise it
     * builds the client and the v1 sales URL from the same subdomain.
     */
    private fun openApi(): ApiSession? {
        val subdomain = apiConfigStore.getSubdomain()
        val apiKey = apiConfigStore.getApiKey()
        if (subdomain.isNullOrBlank() || apiKey.isNullOrBlank()) {
            AppErrorLog.app("Sale refresh skipped: missing API subdomain or key")
            return null
        }
        return ApiSession(
            api = RetrofitFactory.create(subdomain),
            apiKey = apiKey,
            v1SalesUrl = RetrofitFactory.v1SalesUrl(subdomain),
        )
    }

    /**
     * The subdomain is checked first, so when both settings are missing the message names the
     * subdomain.
     */
    private fun missingApiMessage(): String {
        val app = getApplication<Application>()
        return if (apiConfigStore.getSubdomain().isNullOrBlank()) {
            app.getString(R.string.sync_missing_subdomain)
        } else {
            app.getString(R.string.sync_missing_api_key)
        }
    }

    /**
     * Returns null when the repository reports the sale as updated. Otherwise it returns an error
     * text: the repository's non-blank error, then the generic sync-failed string. A thrown
     * Exception is logged and its message or class name is returned, so one bad sale does not stop
     * a bulk resync.
     */
    internal suspend fun refreshOne(
        localId: Long,
        api: VswApi,
        apiKey: String,
        v1SalesUrl: String,
    ): String? = try {
        val result = salesRepository.refreshFromServer(
            localId = localId,
            api = api,
            apiKey = apiKey,
            db = dbHelper.writableDatabase,
            v1SalesUrl = v1SalesUrl,
        )
        if (result.updated) {
            null
        } else {
            result.error?.takeIf { it.isNotBlank() }
                ?: getApplication<Application>().getString(R.string.sales_sync_failed)
        }
    } catch (e: Exception) {
        val message = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        AppErrorLog.app("Sale #$localId refresh failed", message)
        message
    }

    internal fun querySales(
        fromDate: LocalDate,
        toDate: LocalDate,
        statusFilter: String,
    ): List<SaleListRow> {
        // The bounds use CREATED_AT_FORMAT so that BETWEEN compares them with created_at as text.
        // When fromDate and toDate are the same day, the range runs from T00:00:00 to T23:59:59 on
        // that day.
        val from = fromDate.atTime(LocalTime.MIN).format(CREATED_AT_FORMAT)
        val to = toDate.atTime(23, 59, 59).format(CREATED_AT_FORMAT)
        val queryArgs = mutableListOf<String>().apply {
            add(from)
            add(to)
        }
        // "ALL" adds no clause. Any other value is appended as the third query argument, matching
        // the third ? in the added clause.
        val statusClause = if (statusFilter == STATUS_ALL) {
            ""
        } else {
            queryArgs += statusFilter
            "AND s.sync_status = ?"
        }
        // The LEFT JOINs keep sales that have no matching employee or customer row. Employee falls
        // back to 'Unknown'. The customer name is NULL when customer_id is missing or not
        // positive, and otherwise prefers a non-empty full_name over first_name. Rows come newest
        // first.
        return dbHelper.readableDatabase.rawQuery(
            """
            SELECT s.id, s.created_at, s.subtotal_cents, COALESCE(s.tax_cents, 0) AS tax_cents, s.sync_status, s.server_sale_id,
                   s.pager_number,
                   COALESCE(e.username, 'Unknown') AS employee_username,
                   CASE
                       WHEN s.customer_id IS NULL OR s.customer_id <= 0 THEN NULL
                       ELSE COALESCE(NULLIF(c.full_name, ''), c.first_name)
                   END AS customer_name
            FROM local_sales s
            LEFT JOIN employees e ON e.id = s.employee_id
            LEFT JOIN customers c
                ON c.person_id = s.customer_id AND s.customer_id > 0
            WHERE s.created_at BETWEEN ? AND ?
            $statusClause
            ORDER BY s.created_at DESC
            """.trimIndent(),
            queryArgs.toTypedArray(),
        ).use { c ->
            val idIdx = c.getColumnIndexOrThrow("id")
            // Column indexes are looked up once, before the row loop, instead of on every row.
            val dateIdx = c.getColumnIndexOrThrow("created_at")
            val subtotalIdx = c.getColumnIndexOrThrow("subtotal_cents")
            val taxIdx = c.getColumnIndexOrThrow("tax_cents")
            val statusIdx = c.getColumnIndexOrThrow("sync_status")
            val serverIdx = c.getColumnIndexOrThrow("server_sale_id")
            val pagerIdx = c.getColumnIndexOrThrow("pager_number")
            val employeeIdx = c.getColumnIndexOrThrow("employee_username")
            val customerIdx = c.getColumnIndexOrThrow("customer_name")
            buildList {
                while (c.moveToNext()) {
                    add(
                        SaleListRow(
                            id = c.getLong(idIdx),
                            createdAt = c.getString(dateIdx).orEmpty(),
                            subtotalCents = c.getLong(subtotalIdx),
                            taxCents = c.getLong(taxIdx),
                            syncStatus = c.getString(statusIdx).orEmpty(),
                            serverSaleId = if (c.isNull(serverIdx)) null else c.getInt(serverIdx),
                            pagerNumber = c.pagerNumber(pagerIdx),
                            employeeUsername = c.getString(employeeIdx).orEmpty(),
                            customerName = c.getString(customerIdx)?.takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Parses the first 10 characters of created_at as an ISO date. Returns null when the row is
     * missing, created_at is null or parsing fails.
     */
    internal fun saleCreatedDate(saleId: Long): LocalDate? =
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT created_at FROM local_sales
            WHERE id = ?
            """.trimIndent(),
            arrayOf(saleId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) {
                // This non-local return exits saleCreatedDate from inside the use block, and use
                // still closes the cursor.
                return null
            }
            val createdAt = c.getString(0) ?: return null
            runCatching { LocalDate.parse(createdAt.take(10)) }.getOrNull()
        }

    /**
     * Calls repairZeroedGroupSale on the writable database before reading, so the query sees
     * whatever that call changes. Returns null when no row has this id.
     */
    internal fun loadDetail(saleId: Long): SaleDetailRow? {
        val db = dbHelper.writableDatabase
        salesRepository.repairZeroedGroupSale(db, saleId)
        val row = db.rawQuery(
            """
            SELECT s.id, s.created_at, s.subtotal_cents, COALESCE(s.tax_cents, 0) AS tax_cents, s.sync_status, s.server_sale_id,
                   s.pager_number, s.cart_items_json, s.payments_json, s.sync_error,
                   COALESCE(e.username, 'Unknown') AS employee_username,
                   CASE
                       WHEN s.customer_id IS NULL OR s.customer_id <= 0 THEN NULL
                       ELSE COALESCE(NULLIF(c.full_name, ''), c.first_name)
                   END AS customer_name
            FROM local_sales s
            LEFT JOIN employees e ON e.id = s.employee_id
            LEFT JOIN customers c
                ON c.person_id = s.customer_id AND s.customer_id > 0
            WHERE s.id = ?
            """.trimIndent(),
            arrayOf(saleId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) {
                return null
            }
            val serverIdx = c.getColumnIndexOrThrow("server_sale_id")
            val pagerIdx = c.getColumnIndexOrThrow("pager_number")
            val customerIdx = c.getColumnIndexOrThrow("customer_name")
            // Holds the raw column values, so the cursor can close before the JSON parsing and the
            // extra queries below.
            DetailQueryRow(
                id = c.getLong(c.getColumnIndexOrThrow("id")),
                createdAt = c.getString(c.getColumnIndexOrThrow("created_at")).orEmpty(),
                subtotalCents = c.getLong(c.getColumnIndexOrThrow("subtotal_cents")),
                taxCents = c.getLong(c.getColumnIndexOrThrow("tax_cents")),
                syncStatus = c.getString(c.getColumnIndexOrThrow("sync_status")).orEmpty(),
                serverSaleId = if (c.isNull(serverIdx)) null else c.getInt(serverIdx),
                pagerNumber = c.pagerNumber(pagerIdx),
                cartItemsJson = c.getString(c.getColumnIndexOrThrow("cart_items_json")).orEmpty(),
                paymentsJson = c.getString(c.getColumnIndexOrThrow("payments_json")).orEmpty(),
                syncError = c.getString(c.getColumnIndexOrThrow("sync_error")),
                employeeUsername = c.getString(c.getColumnIndexOrThrow("employee_username")).orEmpty(),
                customerName = c.getString(customerIdx)?.takeIf { it.isNotBlank() },
            )
        }

        // Cart JSON that is missing or invalid yields an empty list, so the detail opens with no
        // items rather than failing.
        val cartItems = parseCart(row.cartItemsJson)
        // Names are fetched in one query for the distinct item ids. Items with no row fall back to
        // "Item #id" below.
        val nameById = itemNames(cartItems.map { it.item_id }.distinct())
        val positiveLines = cartItems.filter { it.quantity > 0 }
        // A cart counts as having refund lines only if it has both positive and negative
        // quantities. An all-negative cart keeps every line and the stored subtotal.
        val hasRefundLines = positiveLines.isNotEmpty() && cartItems.any { it.quantity < 0 }
        // When refund lines exist, only the positive lines are shown. Their total becomes the
        // displayed subtotal, and the gap to the stored subtotal becomes the adjustment.
        val lineSource = if (hasRefundLines) positiveLines else cartItems
        val items = lineSource.map { dto ->
                val name = nameById[dto.item_id] ?: "Item #${dto.item_id}"
                val variationName = ItemOptionsStore.variationName(db, dto.variation_id)
                val modifierNames = ItemOptionsStore.modifierLines(db, dto.item_id, dto.modifier_item_ids.orEmpty())
                    .joinToString(" · ")
                // Builds the label as name, then " (variation)" if present, then " · " followed by
                // the modifier names already joined with " · ". An item with no variation and no
                // modifiers shows just its name.
                val label = buildString {
                    append(name)
                    if (!variationName.isNullOrBlank()) {
                        append(" (")
                        append(variationName)
                        append(")")
                    }
                    if (modifierNames.isNotBlank()) {
                        append(" · ")
                        append(modifierNames)
                    }
                }
                // The quantity becomes a Double in the Triple used by the detail display, next to
                // the unit price unchanged.
                Triple(label, dto.quantity.toDouble(), dto.unit_price)
            }
        val payments = parsePayments(row.paymentsJson).map { it.payment_type to it.amount }
        val positiveSubtotalCents = positiveLines.sumOf { dto ->
            Money.toCents(dto.unit_price) * dto.quantity
        }
        // Example: positive lines total 1200 cents and the stored subtotal is 900, giving an
        // adjustment of 300. If the stored subtotal exceeds the positive total, coerceAtLeast
        // clamps the adjustment to 0.
        val refundLineAdjustmentCents = if (hasRefundLines) {
            (positiveSubtotalCents - row.subtotalCents).coerceAtLeast(0L)
        } else {
            0L
        }
        return SaleDetailRow(
            id = row.id,
            createdAt = row.createdAt,
            subtotalCents = if (hasRefundLines) positiveSubtotalCents else row.subtotalCents,
            taxCents = row.taxCents,
            syncStatus = row.syncStatus,
            serverSaleId = row.serverSaleId,
            pagerNumber = row.pagerNumber,
            employeeUsername = row.employeeUsername,
            customerName = row.customerName,
            lineItems = items,
            payments = payments,
            syncError = row.syncError,
            discountCents = refundLineAdjustmentCents,
        )
    }

    /**
     * Returns early on an empty list because "IN ()" is not valid SQL. Otherwise it binds one ?
     * per id. A null name maps to an empty string.
     */
    private fun itemNames(itemIds: List<Int>): Map<Int, String> {
        if (itemIds.isEmpty()) {
            return emptyMap()
        }
        val placeholders = itemIds.joinToString(",") { "?" }
        return dbHelper.readableDatabase.rawQuery(
            """
            SELECT item_id, name
            FROM items
            WHERE item_id IN ($placeholders)
            """.trimIndent(),
            itemIds.map { it.toString() }.toTypedArray(),
        ).use { c ->
            val idIdx = c.getColumnIndexOrThrow("item_id")
            val nameIdx = c.getColumnIndexOrThrow("name")
            buildMap {
                while (c.moveToNext()) {
                    put(c.getInt(idIdx), c.getString(nameIdx).orEmpty())
                }
            }
        }
    }

    /**
     * A null result from Gson, for example for JSON text "null", becomes an empty list, and any
     * parse exception also returns empty.
     */
    private fun parseCart(raw: String?): List<SaleCartItemDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<SaleCartItemDto>>(raw, cartListType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same rules as parseCart: blank input, a null result or a parse error all give an empty list.
     */
    private fun parsePayments(raw: String?): List<SalePaymentDto> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson<List<SalePaymentDto>>(raw, paymentListType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Treats a SQL NULL, an empty string and whitespace alike as no pager number. Non-blank values
     * are returned trimmed.
     */
    private fun Cursor.pagerNumber(index: Int): String? =
        if (isNull(index)) null else getString(index)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Connection settings built once per resync by openApi and passed to every refreshOne call.
     */
    internal data class ApiSession(
        val api: VswApi,
        val apiKey: String,
        val v1SalesUrl: String,
    )

    private data class DetailQueryRow(
        val id: Long,
        val createdAt: String,
        val subtotalCents: Long,
        val taxCents: Long,
        val syncStatus: String,
        val serverSaleId: Int?,
        val pagerNumber: String?,
        val cartItemsJson: String,
        val paymentsJson: String,
        val syncError: String?,
        val employeeUsername: String,
        val customerName: String?,
    )

    /**
     * Pattern for the created_at query bounds, with second precision and no zone or fractional
     * part.
     */
    private companion object {
        val CREATED_AT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
