/*
 * Backs the restaurant orders board. It holds this device's recent sales (read from local_sales
 * with their pager state) and the QR-menu orders mirrored into menu_orders, and publishes them,
 * filtered by table and "pending", through one OrdersUiState flow. refresh pulls the pager list and
 * the menu orders from the restaurant service and reloads both lists; a failed pull still shows
 * the local rows. The work itself lives in the small pieces beside this file (PagerListLoader,
 * LoadedOrdersLoader, MenuOrderStoreRefresher, StoredMenuOrdersLoader, MenuOrderTicketFetcher,
 * ApprovedMenuOrderLoader, MarkFoodReadyAction, MarkFoodDoneAction, ReloadMenuOrdersCollector).
 * Opening a menu order shows the stored ticket at once, fetches the current one, and clears the
 * pending launch in MenuOrderLaunch so a later collector does not open it again.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.MenuOrderStore
import com.alravo.swpos.data.RestaurantCatalogSync
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RestaurantRetrofit
import com.alravo.swpos.pager.MenuOrderLaunch
import com.alravo.swpos.pager.OrderFlowStatus
import com.alravo.swpos.pager.PagerStateLogic
import com.alravo.swpos.pager.PagerStore
import com.alravo.swpos.util.AppErrorLog
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrdersViewModel(application: Application) : AndroidViewModel(application) {

    internal val dbHelper = SwposDbHelper.getInstance(application)
    internal val catalogSync = RestaurantCatalogSync()
    internal val salesRepository = LocalSalesRepository()

    private val _uiState = MutableStateFlow(OrdersUiState())
    val uiState: StateFlow<OrdersUiState> = _uiState.asStateFlow()

    /** Unfiltered lists; the state carries only what the table and pending filters let through. */
    private var allSales: List<OrderSaleRow> = emptyList()
    private var allMenuOrders: List<MenuOrderTicket> = emptyList()
    private var refreshJob: Job? = null

    /** Sales of the last hours, as read by queryOrders. */
    class LoadedOrders(val sales: List<OrderSaleRow>)

    init {
        viewModelScope.launch {
            showSales(withContext(Dispatchers.IO) { LoadedOrdersLoader(this@OrdersViewModel).load() })
            showMenuOrders(StoredMenuOrdersLoader(this@OrdersViewModel).load())
        }
        // A pushed menu order is stored by the messaging service, which then notes its uuid here.
        viewModelScope.launch { MenuOrderLaunch.savedOrders.collect(ReloadMenuOrdersCollector(this@OrdersViewModel)) }
    }

    /** Pulls pagers and menu orders; a call while the previous pull still runs is ignored. */
    fun refresh() {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            refreshPagers()
            refreshMenuOrders()
        }
    }

    /** Replaces the local pager rows from the server, then reloads the sales with their pager state. */
    suspend fun refreshPagers() {
        val loaded = withContext(Dispatchers.IO) {
            try {
                PagerListLoader(this@OrdersViewModel).load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without the restaurant service (offline, or no merchant yet) the local rows still show.
                AppErrorLog.app("Orders pager refresh failed", e.message ?: e::class.java.simpleName)
                LoadedOrdersLoader(this@OrdersViewModel).load()
            }
        }
        showSales(loaded)
    }

    suspend fun refreshMenuOrders() {
        try {
            withContext(Dispatchers.IO) { MenuOrderStoreRefresher(this@OrdersViewModel).refresh() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppErrorLog.app("Menu order refresh failed", e.message ?: e::class.java.simpleName)
        }
        showMenuOrders(StoredMenuOrdersLoader(this).load())
    }

    fun reloadMenuOrders() {
        viewModelScope.launch { showMenuOrders(StoredMenuOrdersLoader(this@OrdersViewModel).load()) }
    }

    suspend fun storedMenuOrders(): List<MenuOrderTicket> = withContext(Dispatchers.IO) {
        MenuOrderStore.readAll(dbHelper.readableDatabase).map { it.toTicket() }
    }

    /** Fetches one menu order from the restaurant service and stores it; null without a merchant. */
    suspend fun fetchMenuOrder(uuid: String): MenuOrderTicket? = withContext(Dispatchers.IO) {
        MenuOrderStore.pullOne(getApplication(), uuid)?.toTicket()
    }

    /** Approves a menu order at the restaurant service and stores the approved order. */
    suspend fun postMenuApproval(uuid: String): MenuOrderTicket? = withContext(Dispatchers.IO) {
        val db = dbHelper.writableDatabase
        val resUuid = PagerStore.readResUuid(db) ?: return@withContext null
        val response = RestaurantRetrofit.createCatalog().approveMenuOrder("YOUR_API_KEY", uuid, resUuid)
        val order = response.body()
        if (!response.isSuccessful || order == null || order.uuid.isBlank()) {
            throw IllegalStateException("status ${response.code()}")
        }
        MenuOrderStore.save(db, order)
        order.toTicket()
    }

    /**
     * This device's non-return sales of the last twelve hours (the window an open table tab uses),
     * newest first, with the state of the pager each one holds.
     */
    fun queryOrders(): LoadedOrders {
        val since = LocalDateTime.now().minusHours(12).format(CREATED_AT_FORMAT)
        val sql = """
            SELECT s.id, s.created_at, s.subtotal_cents + COALESCE(s.tax_cents, 0), s.server_sale_id,
                   s.table_name, s.table_uuid, s.pager_number, s.pager_token, c.full_name,
                   s.food_ready, s.food_done, p.acknowledged, p.status, s.tab_id, s.round_no,
                   (SELECT COUNT(*) FROM local_sales t WHERE t.tab_id = s.tab_id AND COALESCE(t.is_return, 0) = 0)
            FROM local_sales s
            LEFT JOIN customers c ON c.person_id = s.customer_id
            LEFT JOIN pagers p ON p.client_token = s.pager_token AND s.pager_token != ''
            WHERE COALESCE(s.is_return, 0) = 0 AND s.created_at >= ?
            ORDER BY s.id DESC
        """.trimIndent()
        val rows = dbHelper.readableDatabase.rawQuery(sql, arrayOf(since)).use { c ->
            fun text(i: Int) = if (c.isNull(i)) null else c.getString(i)
            buildList {
                while (c.moveToNext()) {
                    add(
                        OrderSaleRow(
                            id = c.getLong(0),
                            createdAt = c.getString(1).orEmpty(),
                            totalCents = c.getLong(2),
                            serverSaleId = if (c.isNull(3)) null else c.getInt(3),
                            tableName = text(4),
                            tableUuid = text(5),
                            pagerNumber = text(6),
                            pagerToken = text(7),
                            customerName = text(8),
                            foodReady = c.getInt(9) != 0,
                            foodDone = c.getInt(10) != 0,
                            pagerAcknowledged = !c.isNull(11) && c.getInt(11) != 0,
                            pagerDone = !c.isNull(12) && c.getInt(12) == PagerStateLogic.STATUS_DONE,
                            tabId = text(13),
                            roundNo = c.getInt(14),
                            roundCount = if (c.isNull(13)) 1 else c.getInt(15).coerceAtLeast(1),
                        )
                    )
                }
            }.distinctBy { it.id }
        }
        return LoadedOrders(rows)
    }

    fun onTableSelected(key: String?) {
        // "All" (null) clears the pending filter too; a table keeps it.
        _uiState.update { it.copy(selectedTableKey = key, pendingOnly = it.pendingOnly && key != null) }
        publish()
    }

    fun onPendingSelected() {
        _uiState.update { it.copy(pendingOnly = !it.pendingOnly) }
        publish()
    }

    fun openOrder(id: Long) {
        allSales.firstOrNull { it.id == id }?.let(::selectOrder)
    }

    fun selectOrder(sale: OrderSaleRow) {
        _uiState.update {
            it.copy(selectedSale = sale, foodReadyError = null, doneError = null)
        }
    }

    fun dismissOrder() {
        _uiState.update { it.copy(selectedSale = null, foodReadyError = null, doneError = null) }
    }

    fun onFoodReady() {
        val sale = _uiState.value.selectedSale ?: return
        if (_uiState.value.markingFoodReady) return
        _uiState.update { it.copy(markingFoodReady = true, foodReadyError = null) }
        viewModelScope.launch {
            val error = markSale { MarkFoodReadyAction(this@OrdersViewModel, sale).run() }
            _uiState.update {
                it.copy(markingFoodReady = false, foodReadyError = error?.let { appString(R.string.orders_food_ready_failed) })
            }
        }
    }

    fun onDone() {
        val sale = _uiState.value.selectedSale ?: return
        if (_uiState.value.markingDone) return
        _uiState.update { it.copy(markingDone = true, doneError = null) }
        viewModelScope.launch {
            val error = markSale { MarkFoodDoneAction(this@OrdersViewModel, sale).run() }
            _uiState.update {
                it.copy(markingDone = false, doneError = error?.let { appString(R.string.orders_done_failed) })
            }
        }
    }

    fun openMenuOrder(uuid: String) {
        val clean = uuid.trim().takeIf { it.isNotEmpty() } ?: return
        showMenuOrder(clean, allMenuOrders.firstOrNull { it.uuid == clean })
    }

    fun selectMenuOrder(ticket: MenuOrderTicket) {
        showMenuOrder(ticket.uuid, ticket)
    }

    fun dismissMenuOrder() {
        _uiState.update {
            it.copy(
                menuOrderUuid = null, menuOrder = null, menuOrderLoading = false, menuOrderError = null,
                approvingMenuOrder = false, menuOrderApproveError = null,
            )
        }
    }

    fun approveMenuOrder() {
        val uuid = _uiState.value.menuOrderUuid ?: return
        if (_uiState.value.approvingMenuOrder) return
        _uiState.update { it.copy(approvingMenuOrder = true, menuOrderApproveError = null) }
        viewModelScope.launch {
            val approved = try {
                ApprovedMenuOrderLoader(this@OrdersViewModel, uuid).load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("Menu order approval failed", e.message ?: e::class.java.simpleName)
                null
            }
            _uiState.update {
                if (it.menuOrderUuid != uuid) it.copy(approvingMenuOrder = false)
                else it.copy(
                    approvingMenuOrder = false,
                    menuOrder = approved ?: it.menuOrder,
                    menuOrderApproveError = if (approved == null) appString(R.string.menu_order_approve_failed) else null,
                )
            }
            if (approved != null) reloadMenuOrders()
        }
    }

    /** Shows the order at once (the known ticket, if any) and fetches the current one. */
    private fun showMenuOrder(uuid: String, known: MenuOrderTicket?) {
        MenuOrderLaunch.consume()
        val current = _uiState.value
        // The same order already open and loading: the second launch (argument and flow) is dropped.
        if (current.menuOrderUuid == uuid && current.menuOrderLoading) return
        _uiState.update {
            it.copy(
                menuOrderUuid = uuid, menuOrder = known ?: it.menuOrder?.takeIf { t -> t.uuid == uuid },
                menuOrderLoading = true, menuOrderError = null, approvingMenuOrder = false, menuOrderApproveError = null,
            )
        }
        viewModelScope.launch {
            val fetched = try {
                MenuOrderTicketFetcher(this@OrdersViewModel, uuid).fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppErrorLog.app("Menu order fetch failed", e.message ?: e::class.java.simpleName)
                null
            }
            _uiState.update {
                if (it.menuOrderUuid != uuid) it
                else it.copy(
                    menuOrder = fetched ?: it.menuOrder,
                    menuOrderLoading = false,
                    menuOrderError = if (fetched == null && it.menuOrder == null) appString(R.string.menu_order_failed) else null,
                )
            }
            if (fetched != null) reloadMenuOrders()
        }
    }

    /** Runs a food action on the IO dispatcher and reloads the sales; returns the failure, if any. */
    private suspend fun markSale(action: suspend () -> Unit): Exception? {
        val error = try {
            withContext(Dispatchers.IO) { action() }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppErrorLog.app("Order update failed", e.message ?: e::class.java.simpleName)
            e
        }
        showSales(withContext(Dispatchers.IO) { LoadedOrdersLoader(this@OrdersViewModel).load() })
        return error
    }

    private fun showSales(loaded: LoadedOrders) {
        allSales = loaded.sales
        // The open detail follows the reloaded row, so its status and button change after an action.
        _uiState.update { state ->
            state.copy(selectedSale = state.selectedSale?.let { open -> allSales.firstOrNull { it.id == open.id } ?: open })
        }
        publish()
    }

    private fun showMenuOrders(tickets: List<MenuOrderTicket>) {
        allMenuOrders = tickets
        publish()
    }

    /** Table options from both lists, then the two lists through the table and pending filters. */
    private fun publish() {
        val tables = (allSales.map { it.tableUuid to it.tableName } + allMenuOrders.map { it.tableUuid to it.tableName })
            .mapNotNull { (uuid, name) ->
                val cleanUuid = uuid?.trim()?.takeIf { it.isNotEmpty() }
                val cleanName = name?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    cleanUuid != null -> OrderTableOption("uuid:$cleanUuid", cleanName ?: cleanUuid, cleanUuid)
                    cleanName != null -> OrderTableOption("name:${cleanName.lowercase()}", cleanName, null)
                    else -> null
                }
            }
            .distinctBy { it.key }
            .sortedBy { it.name.lowercase() }
        _uiState.update { state ->
            val table = tables.firstOrNull { it.key == state.selectedTableKey }
            state.copy(
                tables = tables,
                selectedTableKey = table?.key,
                sales = allSales.filter { sale ->
                    (table == null || sale.matches(table)) && (!state.pendingOnly || sale.flow != OrderFlowStatus.Done)
                },
                menuOrders = allMenuOrders.filter { ticket ->
                    (table == null || ticket.matches(table)) && (!state.pendingOnly || ticket.awaitingApproval())
                },
            )
        }
    }

    private fun appString(resId: Int): String = getApplication<Application>().getString(resId)

    private companion object {
        val CREATED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
