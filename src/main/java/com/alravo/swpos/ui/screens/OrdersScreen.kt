/*
 * Draws the orders screen: a header with a count, a row of filter chips, a two-column grid of
 * menu-order and sale cards, and a detail dialog drawn over them. All data comes from the view
 * model's uiState flow. The composables only read that state and send clicks back to view-model
 * methods, whose state changes then recompose the screen. While the screen is resumed it calls
 * refresh on a fixed interval. Menu-order uuids from the navigation argument or from
 * MenuOrderLaunch open the menu-order dialog, and that dialog takes precedence over a selected
 * sale's detail dialog.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.pager.MenuOrderLaunch
import com.alravo.swpos.pager.OrderFlowStatus
import com.alravo.swpos.ui.RememberImmersiveMode
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Wait between refresh calls. The loop sleeps this long after each refresh returns, so calls are
 * at least 8 seconds apart.
 */
private const val ORDER_REFRESH_MILLIS = 8_000L

/**
 * Both display formats are fixed to Locale.US, so month names and the AM/PM marker stay English
 * whatever the device language is.
 */
private val ORDER_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
private val ORDER_TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
/**
 * Strict pattern for the stored createdAt text: whole seconds and no zone. Text with fractional
 * seconds or an offset fails to parse, and orderCreatedAt then returns null.
 */
private val ORDER_CREATED_AT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

@Composable
fun OrdersScreen(
    navController: NavHostController,
    menuOrderUuid: String? = null,
    viewModel: OrdersViewModel = viewModel(),
) {
    // uiState is collected only while the lifecycle is at least STARTED, so a stopped screen stops
    // recomposing from new state.
    RememberImmersiveMode()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // repeatOnLifecycle cancels the polling loop when the lifecycle drops below RESUMED and starts
    // it again on resume. Each return to the screen therefore refreshes at once instead of waiting
    // out the interval. The effect restarts if the owner or the view model changes.
    LaunchedEffect(lifecycleOwner, viewModel) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                viewModel.refresh()
                delay(ORDER_REFRESH_MILLIS)
            }
        }
    }
    // A blank or whitespace-only uuid is ignored. Because the effect is keyed on menuOrderUuid, a
    // different argument opens that order again, while recomposition with the same value does not.
    LaunchedEffect(menuOrderUuid, viewModel) {
        menuOrderUuid?.trim()?.takeIf { it.isNotEmpty() }?.let { viewModel.openMenuOrder(it) }
    }
    // Runs for as long as this composition lasts, so every uuid emitted while the screen is shown
    // opens the menu-order dialog, not only the first one.
    LaunchedEffect(viewModel) {
        MenuOrderLaunch.orders.collect(MenuOrderOpener(viewModel))
    }

    // The empty-state text below is chosen from these two flags.
    val hasFilter = uiState.selectedTableKey != null
    val pendingOnly = uiState.pendingOnly
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SwposUi.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SwposHeader(
                title = stringResource(R.string.orders_title),
                onBack = { navController.popBackStack() },
                countLabel = stringResource(R.string.orders_count, uiState.sales.size + uiState.menuOrders.size),
            )
            Spacer(Modifier.height(16.dp))
            TableFilterRow(
                tables = uiState.tables,
                selectedKey = uiState.selectedTableKey,
                pendingOnly = pendingOnly,
                onSelected = viewModel::onTableSelected,
                onPending = viewModel::onPendingSelected,
            )
            Spacer(Modifier.height(12.dp))

            // Shown only when both lists are empty. The pending flag is checked before the table
            // filter, so with both set the pending message appears.
            if (uiState.sales.isEmpty() && uiState.menuOrders.isEmpty()) {
                SwposEmptyState(
                    icon = Icons.Filled.ListAlt,
                    title = stringResource(
                        when {
                            pendingOnly -> R.string.orders_none_pending
                            hasFilter -> R.string.orders_none_table
                            else -> R.string.orders_none
                        },
                    ),
                    subtitle = stringResource(
                        when {
                            pendingOnly -> R.string.orders_none_pending_hint
                            hasFilter -> R.string.orders_none_table_hint
                            else -> R.string.orders_none_hint
                        },
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            } else {
                // weight(1f) gives the grid the Column's remaining height below the header and
                // chips, so it scrolls inside the screen.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Menu orders come before sales in the grid. The "menu:" and "sale:" prefixes
                    // keep the two key spaces apart, because lazy-grid keys must be unique and a
                    // repeated key throws.
                    items(uiState.menuOrders, key = { "menu:${it.uuid}" }) { order ->
                        MenuOrderCard(
                            ticket = order,
                            onClick = { viewModel.openMenuOrder(order.uuid) },
                        )
                    }
                    // A click on a sale card asks the view model to open that sale by its local
                    // id.
                    items(uiState.sales, key = { "sale:${it.id}" }) { row ->
                        OrderSaleCard(
                            row = row,
                            onClick = { viewModel.openOrder(row.id) },
                        )
                    }
                }
            }
        }
        // The dialogs sit in the Box after the Column, so they draw above the list.
        val selected = uiState.selectedSale
            // A set menuOrderUuid shows the menu-order dialog and hides any selected sale, so only
            // one dialog is visible at a time. Loading, error and approval state go in alongside
            // the ticket, so the dialog can open before the ticket has arrived.
            if (uiState.menuOrderUuid != null) {
                MenuOrderDialog(
                    ticket = uiState.menuOrder,
                    loading = uiState.menuOrderLoading,
                    error = uiState.menuOrderError,
                    approving = uiState.approvingMenuOrder,
                    approveError = uiState.menuOrderApproveError,
                    onApprove = viewModel::approveMenuOrder,
                    onDismiss = viewModel::dismissMenuOrder,
                )
            } else if (selected != null) {
                OrderDetailDialog(
                    row = selected,
                    markingFoodReady = uiState.markingFoodReady,
                    foodReadyError = uiState.foodReadyError,
                    onFoodReady = viewModel::onFoodReady,
                    markingDone = uiState.markingDone,
                    doneError = uiState.doneError,
                    onDone = viewModel::onDone,
                    onDismiss = viewModel::dismissOrder,
                )
            }
    }
}

/**
 * Card for one menu order. Its title uses the first non-blank of table name, order type and
 * customer name, and falls back to a generic title. For example, a blank table name with order
 * type "Takeout" shows "Takeout".
 */
@Composable
fun MenuOrderCard(
    ticket: MenuOrderTicket,
    onClick: () -> Unit,
) {
    val title = when {
        !ticket.tableName.isNullOrBlank() -> stringResource(R.string.orders_table, ticket.tableName)
        !ticket.orderType.isNullOrBlank() -> ticket.orderType
        !ticket.customerName.isNullOrBlank() -> ticket.customerName
        else -> stringResource(R.string.menu_order_title)
    }
    // Each line renders as "name × quantity", separated by commas. Two lines give "Burger × 2,
    // Fries × 1", and an empty line list gives an empty string that the check below hides.
    val lines = ticket.lines.joinToString(", ") { "${it.name} × ${it.quantity}" }
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = SwposUi.navy,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = menuOrderStatusLabel(ticket),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (ticket.awaitingApproval()) SwposUi.pending else SwposUi.accent,
                    maxLines = 1,
                )
            }
            if (lines.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = lines,
                    style = MaterialTheme.typography.bodyMedium,
                    color = SwposUi.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = Money.centsToDisplay(ticket.totalCents),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = SwposUi.text,
                maxLines = 1,
            )
        }
    }
}

/**
 * Horizontally scrolling filters: a fixed "All" chip, a fixed "Pending" chip, then one chip per
 * table. Table keys must differ from "all", "pending" and each other, since LazyRow keys must be
 * unique.
 */
@Composable
private fun TableFilterRow(
    tables: List<OrderTableOption>,
    selectedKey: String?,
    pendingOnly: Boolean,
    onSelected: (String?) -> Unit,
    onPending: () -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "all") {
            TableFilterChip(
                label = stringResource(R.string.common_all),
                selected = selectedKey == null && !pendingOnly,
                onClick = { onSelected(null) },
            )
        }
        item(key = "pending") {
            TableFilterChip(
                label = stringResource(R.string.menu_order_pending),
                selected = pendingOnly,
                onClick = onPending,
            )
        }
        items(tables, key = { it.key }) { table ->
            TableFilterChip(
                label = table.name,
                selected = selectedKey == table.key,
                onClick = { onSelected(table.key) },
            )
        }
    }
}

/**
 * One pill-shaped filter chip. The 48dp minimum height keeps the touch target usable.
 */
@Composable
internal fun TableFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .semantics {
                role = Role.Tab
                this.selected = selected
            },
        shape = RoundedCornerShape(24.dp),
        color = if (selected) SwposUi.navy else SwposUi.surface,
        border = if (!selected) BorderStroke(1.dp, SwposUi.border) else null,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = if (selected) Color.White else SwposUi.text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Card for one sale. Pager number and table name are trimmed, and a blank value becomes null so it
 * is treated as missing.
 */
@Composable
internal fun OrderSaleCard(row: OrderSaleRow, onClick: () -> Unit) {
    val pager = row.pagerNumber?.trim()?.takeIf { it.isNotEmpty() }
    val table = row.tableName?.trim()?.takeIf { it.isNotEmpty() }
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = orderNumberText(row),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = SwposUi.navy,
                )
                // The round label appears only when the sale has more than one round. With one
                // round roundNo would add nothing.
                if (row.roundCount > 1) {
                    Text(
                        text = stringResource(R.string.orders_round, row.roundNo),
                        style = MaterialTheme.typography.labelMedium,
                        color = SwposUi.muted,
                        maxLines = 1,
                    )
                }
                // OrderStatusBadge draws nothing for New, so a new sale shows only its number.
                OrderStatusBadge(row.flow)
            }
            // The pager/table line appears only when at least one of them exists.
            if (pager != null || table != null) {
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (table != null) {
                        Text(
                            text = stringResource(R.string.orders_table, table),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SwposUi.muted,
                            textAlign = TextAlign.Start,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // With no table, a weighted spacer takes the left half, so the pager
                        // number stays end-aligned in the right half rather than moving left.
                        Spacer(Modifier.weight(1f))
                    }
                    if (pager != null) {
                        Text(
                            text = stringResource(R.string.sales_pager_number, pager),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SwposUi.text,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = Money.centsToDisplay(row.totalCents),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = SwposUi.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Detail dialog for a sale. Its body lists the fields and its footer holds the action for the
 * current flow status plus a close button. The callbacks go to the view model, and the marking
 * flags and error strings return through uiState.
 */
@Composable
private fun OrderDetailDialog(
    row: OrderSaleRow,
    markingFoodReady: Boolean,
    foodReadyError: String?,
    onFoodReady: () -> Unit,
    markingDone: Boolean,
    doneError: String?,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null when the stored text does not match ORDER_CREATED_AT. The date line then shows the raw
    // text, and the time line shows the empty-value placeholder.
    val createdAt = orderCreatedAt(row.createdAt)
    // Unlike table and customer, a missing pager number still gets a line, filled with the
    // placeholder string.
    val pagerNumber = row.pagerNumber?.trim()?.takeIf { it.isNotEmpty() }
        ?: stringResource(R.string.orders_value_empty)
    val tableName = row.tableName?.trim()?.takeIf { it.isNotEmpty() }
    val customerName = row.customerName?.trim()?.takeIf { it.isNotEmpty() }
    OrderTicketDialog(
        onDismiss = onDismiss,
        details = {
            if (row.flow != OrderFlowStatus.New) {
                OrderStatusBadge(row.flow)
                Spacer(Modifier.height(12.dp))
            }
            OrderDetailLine(
                label = stringResource(R.string.orders_date),
                value = createdAt?.format(ORDER_DATE_FORMAT) ?: row.createdAt,
            )
            OrderDetailLine(
                label = stringResource(R.string.orders_time),
                value = createdAt?.format(ORDER_TIME_FORMAT) ?: stringResource(R.string.orders_value_empty),
            )
            OrderDetailLine(
                label = stringResource(R.string.orders_order_number),
                value = orderNumberValue(row),
            )
            if (tableName != null) {
                OrderDetailLine(
                    label = stringResource(R.string.orders_table_label),
                    value = tableName,
                )
            }
            OrderDetailLine(
                label = stringResource(R.string.orders_pager_number),
                value = pagerNumber,
            )
            if (customerName != null) {
                OrderDetailLine(
                    label = stringResource(R.string.orders_customer),
                    value = customerName,
                )
            }
            if (row.roundCount > 1) {
                OrderDetailLine(
                    label = stringResource(R.string.orders_round_label),
                    value = row.roundNo.toString(),
                )
            }
            OrderDetailLine(
                label = stringResource(R.string.menu_order_total),
                value = Money.centsToDisplay(row.totalCents),
            )
        },
        actions = {
            val error = foodReadyError?.takeIf { it.isNotBlank() }
                ?: doneError?.takeIf { it.isNotBlank() }
            if (error != null) {
                Text(
                    text = error,
                    color = SwposUi.danger,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            when (row.flow) {
                OrderFlowStatus.New -> SwposPrimaryButton(
                    text = stringResource(
                        if (markingFoodReady) R.string.orders_food_ready_sending else R.string.orders_food_ready,
                    ),
                    onClick = onFoodReady,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !markingFoodReady,
                )
                OrderFlowStatus.Ready, OrderFlowStatus.OnTheWay -> SwposPrimaryButton(
                    text = stringResource(
                        if (markingDone) R.string.orders_done_sending else R.string.orders_done,
                    ),
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !markingDone,
                )
                OrderFlowStatus.Done -> Unit
            }
            SwposPrimaryButton(
                text = stringResource(R.string.action_close),
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                color = if (row.flow == OrderFlowStatus.Done) SwposUi.navy else SwposUi.muted,
            )
        },
    )
}

/**
 * Coloured status pill: Ready uses accent, OnTheWay uses navy, and Done, like any other non-New
 * status, uses muted. New returns before any layout, so callers need no check of their own.
 */
@Composable
private fun OrderStatusBadge(status: OrderFlowStatus) {
    if (status == OrderFlowStatus.New) return
    val (labelRes, color) = when (status) {
        OrderFlowStatus.Ready -> R.string.orders_ready_badge to SwposUi.accent
        OrderFlowStatus.OnTheWay -> R.string.orders_on_the_way_badge to SwposUi.navy
        else -> R.string.orders_done_badge to SwposUi.muted
    }
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = color,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
    ) {
        Text(
            text = stringResource(labelRes),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * One label/value row in the detail dialog. The value is measured first at its own width, and the
 * weighted label takes what remains, so a long value shortens or ellipsizes the label.
 */
@Composable
private fun OrderDetailLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = SwposUi.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = SwposUi.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Card heading for a sale. Only a positive serverSaleId counts as synced. For example, 42 gives
 * the order-number text with "42", while null, 0 or a negative value gives the not-yet-synced
 * text.
 */
@Composable
private fun orderNumberText(row: OrderSaleRow): String {
    val serverId = row.serverSaleId?.takeIf { it > 0 }
    return if (serverId != null) {
        stringResource(R.string.sales_order_number, serverId.toString())
    } else {
        stringResource(R.string.sales_not_yet_synced)
    }
}

/**
 * Same positivity rule as orderNumberText, but it returns the bare number because the detail line
 * already carries an order-number label.
 */
@Composable
private fun orderNumberValue(row: OrderSaleRow): String {
    val serverId = row.serverSaleId?.takeIf { it > 0 }
    return serverId?.toString() ?: stringResource(R.string.sales_not_yet_synced)
}

/**
 * Any parse failure returns null instead of throwing, so bad createdAt text never breaks
 * composition, and callers supply their own fallbacks.
 */
private fun orderCreatedAt(value: String): LocalDateTime? = try {
    LocalDateTime.parse(value, ORDER_CREATED_AT)
} catch (e: Exception) {
    null
}
