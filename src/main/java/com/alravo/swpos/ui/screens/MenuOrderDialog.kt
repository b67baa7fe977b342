/*
 * Shows a point-of-sale order ticket as an overlay. A dimmed full-screen scrim dismisses the
 * overlay when tapped, and a centered card holds two panes: a scrollable details column and an
 * actions column. MenuOrderDialog picks what goes in each pane from caller-supplied state. On the
 * left it shows a spinner, an error or the ticket; on the right it shows the approve and close
 * buttons. MenuOrderDetails lays out the ticket through small helpers that hide blank values and
 * map raw status and payment codes to localized text. Loading, error and approving state are all
 * owned by the caller; these composables remember only interaction and scroll state.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money

/**
 * Generic two-pane shell whose slots run in ColumnScope. Only the details column scrolls, so the
 * actions slot must fit within the card's fixed height.
 */
@Composable
fun OrderTicketDialog(
    onDismiss: () -> Unit,
    details: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    // Declaration order sets stacking: the scrim comes first, so the Surface declared after it is
    // drawn on top and gets first chance at taps.
    Box(modifier = Modifier.fillMaxSize()) {
        // Covers the whole screen, so any tap outside the card calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.50f))
                .clickable(onClick = onDismiss),
        )
        // Remembered so the same source survives recomposition. Together with indication = null,
        // tapping the card shows no ripple.
        val dialogInteractionSource = remember { MutableInteractionSource() }
        // Padding is applied before the size limits, so it shrinks the constraints first. On a
        // 700dp-wide screen the card is 652dp wide; on a 1280dp screen it stops at 960dp. Its
        // height is 86% of the parent height minus 48dp.
        Surface(
            // Consumes clicks so taps inside the dialog don't reach the scrim.
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 960.dp)
                .fillMaxWidth()
                .fillMaxHeight(fraction = 0.86f)
                .clickable(
                    interactionSource = dialogInteractionSource,
                    indication = null,
                    onClick = {},
                ),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
            shadowElevation = 0.dp,
            tonalElevation = 0.dp,
        ) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Weights 1.6 to 1 give details about 62% of the width left after the 1dp divider.
                // verticalScroll comes before padding, so the padding scrolls with the content.
                Column(
                    modifier = Modifier
                        .weight(1.6f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                ) {
                    Text(
                        stringResource(R.string.orders_column_details),
                        color = SwposUi.navy,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    details()
                }
                // Fixed 1dp divider between the panes, painted in the border color.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(SwposUi.border),
                )
                // spacedBy puts 12dp between the heading and each action the slot emits.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(SwposUi.bg)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.orders_column_actions),
                        color = SwposUi.navy,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    actions()
                }
            }
        }
    }
}

/**
 * Stateless: the caller owns fetching and approving and passes in the flags, the ticket and the
 * errors.
 */
@Composable
fun MenuOrderDialog(
    ticket: MenuOrderTicket?,
    loading: Boolean,
    error: String?,
    approving: Boolean,
    approveError: String?,
    onApprove: () -> Unit,
    onDismiss: () -> Unit,
) {
    OrderTicketDialog(
        onDismiss = onDismiss,
        details = {
            when {
                // The branches are checked in order. The spinner shows only while there is no
                // ticket, so a reload keeps the current ticket visible. If loading and error are
                // both set with no ticket, loading wins. With no ticket, no loading and no error,
                // the pane stays empty under its heading.
                loading && ticket == null -> {
                    CircularProgressIndicator(color = SwposUi.navy)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.menu_order_loading),
                        color = SwposUi.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A fetch error replaces the details only when there is no ticket to show.
                error != null && ticket == null -> {
                    Text(error, color = SwposUi.text, style = MaterialTheme.typography.bodyLarge)
                }
                ticket != null -> MenuOrderDetails(ticket)
            }
        },
        actions = {
            if (ticket?.awaitingApproval() == true) {
                // The approval error appears above the approve button, and only while the ticket
                // awaits approval.
                if (approveError != null) {
                    Text(
                        approveError,
                        color = SwposUi.danger,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // While approving, the label changes and the button is disabled, so onApprove
                // cannot fire again until the caller clears the flag.
                SwposPrimaryButton(
                    stringResource(if (approving) R.string.menu_order_approving else R.string.menu_order_approve),
                    onApprove,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !approving,
                )
            }
            SwposPrimaryButton(
                stringResource(R.string.action_close),
                onDismiss,
                modifier = Modifier.fillMaxWidth(),
                color = if (ticket?.awaitingApproval() == true) SwposUi.muted else SwposUi.navy,
            )
        },
    )
}

/**
 * Draws, top to bottom: the heading, status, facts, item lines and total. Facts with no value take
 * no space.
 */
@Composable
private fun MenuOrderDetails(ticket: MenuOrderTicket) {
    // The table name wins and is formatted through orders_table; otherwise the raw order type is
    // used; otherwise there is no heading.
    val title = when {
        !ticket.tableName.isNullOrBlank() -> stringResource(R.string.orders_table, ticket.tableName)
        !ticket.orderType.isNullOrBlank() -> ticket.orderType
        else -> null
    }
    // The heading and its spacer are skipped together, so status moves to the top.
    if (!title.isNullOrBlank()) {
        Text(
            title,
            color = SwposUi.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
    }
    // Awaiting approval is shown in the pending color; every other status uses the accent color.
    Text(
        menuOrderStatusLabel(ticket),
        color = if (ticket.awaitingApproval()) SwposUi.pending else SwposUi.accent,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
    MenuOrderFact(stringResource(R.string.menu_order_location), ticket.locationName)
    MenuOrderFact(stringResource(R.string.orders_customer), ticket.customerName)
    MenuOrderFact(stringResource(R.string.menu_order_phone), ticket.customerPhone)
    // Blank parts are dropped before joining. Street S and apartment A give "S, A"; only S gives
    // "S"; neither gives "", which MenuOrderFact hides.
    val address = listOfNotNull(ticket.customerStreet?.takeIf { it.isNotBlank() }, ticket.customerApartment?.takeIf { it.isNotBlank() })
        .joinToString(", ")
    MenuOrderFact(stringResource(R.string.menu_order_address), address)
    MenuOrderFact(stringResource(R.string.menu_order_time), ticket.customerTime)
    // paymentLabel may return null, which removes the payment row.
    MenuOrderFact(stringResource(R.string.menu_order_payment), paymentLabel(ticket.payment))
    // The spacer is added only when there are lines, so an empty order has no gap before the
    // total.
    if (ticket.lines.isNotEmpty()) {
        Spacer(modifier = Modifier.height(16.dp))
        ticket.lines.forEach { line ->
            MenuOrderLineRow(line)
        }
    }
    // The total row always shows, even with no lines, using Money to format totalCents.
    Spacer(modifier = Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.menu_order_total), color = SwposUi.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(Money.centsToDisplay(ticket.totalCents), color = SwposUi.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun menuOrderStatusLabel(ticket: MenuOrderTicket): String =
    when (ticket.status) {
        "placed", "pending", "" -> stringResource(R.string.menu_order_pending)
        "approved" -> stringResource(R.string.menu_order_approved)
        else -> ticket.status
    }

/**
 * The value is trimmed first. A null or blank value emits nothing, not even the row's top padding.
 */
@Composable
private fun MenuOrderFact(label: String, value: String?) {
    val v = value?.trim().orEmpty()
    if (v.isEmpty()) return
    // Label and value split the width equally. The value is right-aligned and wraps to at most two
    // lines.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = SwposUi.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(v, color = SwposUi.text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.End, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Matching trims and lowercases, so " CARD " maps to the card label. Whitespace-only input becomes
 * "" and returns null. Unknown values are returned exactly as given, untrimmed.
 */
@Composable
private fun paymentLabel(payment: String?): String? =
    when (payment?.trim()?.lowercase()) {
        "cash" -> stringResource(R.string.menu_order_cash)
        "card" -> stringResource(R.string.menu_order_card)
        "", null -> null
        else -> payment
    }

/**
 * Shows one item line: the name and quantity formatted by menu_order_item_line, the line total to
 * the right, and an optional detail line underneath.
 */
@Composable
private fun MenuOrderLineRow(line: MenuOrderLine) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.menu_order_item_line, line.name, line.quantity),
                color = SwposUi.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // This price has no weight, so the Row measures it first and it is never cut off. The
            // weighted name takes the remaining width and ellipsizes after two lines.
            Text(Money.centsToDisplay(line.totalCents), color = SwposUi.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        }
        // The detail line is shown only when it has visible text, so blank details add no height.
        if (line.detail.isNotBlank()) {
            Text(
                line.detail,
                color = SwposUi.muted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
