/*
 * The express point-of-sale layout: a keyboard-and-scanner register. A navy header shows the
 * cashier, the clock, the network and battery state, home and exit (sign out, after a
 * confirmation). Below it the customer ("walk-in" until one is attached through the customer
 * picker), the barcode field with its Enter button, and the sale as a numbered table of rows
 * (code, name, description, quantity, price, tax, amount). A statistics strip sums the rows and
 * the action bar moves between rows, discounts or voids the selected one, holds, returns, opens
 * the sales list or the register hub and pays. Tapping a row opens its editor (discount, and the
 * price within the item's edit limits). Scanner keys go to PosViewModel.onHardwareScanKey while
 * no dialog is open. Also the full-screen customer picker the mobile layout shares.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.KeyboardAwareDialogHost
import com.alravo.swpos.ui.keyboard.LocalHardwareKeyRouter
import com.alravo.swpos.ui.keyboard.LocalVirtualKeyboard
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money
import kotlinx.coroutines.delay

/** Slots of the express layout: icons and button labels. */
private val Slots = ComposableSingletons.ExpressPosLayout

/** Column widths of the row table, shared by its header and its rows. */
private val ColNo = 0.5f
private val ColCode = 1.4f
private val ColName = 2f
private val ColDescription = 1.6f
private val ColQty = 0.7f
private val ColPrice = 1f
/**
 * The weights are relative, so each column's share depends on which columns are present. Without
 * tax they total 8.4 and the name column gets 2/8.4, about 23.8% of the width. With ColTax added
 * they total 9.3 and the name column drops to about 21.5%. The header and every row must skip the
 * tax column under the same condition, or the columns stop lining up.
 */
private val ColTax = 0.9f
private val ColAmount = 1.2f

/**
 * This is the screen's root. It only reads the state snapshot; every change goes through
 * viewModel, and navController handles home, the sales list, the register hub and the jump to
 * login.
 */
@Composable
fun ExpressPosLayout(state: PosUiState, viewModel: PosViewModel, navController: NavHostController) {
    val keyboard = LocalVirtualKeyboard.current
    val hwKeys = LocalHardwareKeyRouter.current
    // rememberSaveable keeps an open exit confirmation across configuration changes such as
    // rotation.
    var confirmExit by rememberSaveable { mutableStateOf(false) }
    // While a dialog is open, physical keys go to its fields instead of the scanner.
    val overlayOpen = confirmExit || state.showExpressCustomerPicker || state.showExpressLineEditor ||
        state.showCreateCustomer || state.optionPicker != null || state.showReturnLookup || state.showReturnReason
    // This effect is keyed on overlayOpen, so it re-runs each time a dialog opens or closes. While
    // any dialog is open the router gets a null handler, so scanner keys stop reaching the view
    // model. Once all dialogs close, a fresh HardwareScanKeyHandler is installed. The disposal
    // object is built from the same router.
    DisposableEffect(overlayOpen) {
        hwKeys.handler = if (overlayOpen) null else HardwareScanKeyHandler(viewModel)
        HardwareKeyDisposable(hwKeys)
    }
    // This loop asks the view model for fresh device status once a second for as long as the
    // layout stays composed. Leaving composition cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            viewModel.refreshDeviceStatus()
            delay(1000L)
        }
    }

    // The Box draws its children in order, so the customer picker and the line editor sit on top
    // of the register column.
    Box(Modifier.fillMaxSize().background(SwposUi.bg)) {
        Column(Modifier.fillMaxSize()) {
            // Home trims the back stack down to the existing Main entry. Main itself is kept, and
            // launchSingleTop stops a second copy being pushed on top.
            ExpressHeader(state, onHome = {
                navController.navigate(Screen.Main.route) {
                    popUpTo(Screen.Main.route) { inclusive = false }
                    launchSingleTop = true
                }
            }, onExit = { confirmExit = true })
            // This column takes all the height below the header. Inside it, only the table has a
            // weight, so the customer row, the barcode field, the stats strip and the action bar
            // keep their natural heights.
            Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ExpressCustomerRow(state, viewModel)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every keystroke goes through onExpressBarcodeChange. The field shows only
                    // what the view model puts back into expressBarcodeInput.
                    AppTextField(
                        value = state.expressBarcodeInput,
                        onValueChange = viewModel::onExpressBarcodeChange,
                        modifier = Modifier.weight(1f),
                        placeholder = stringResource(R.string.pos_express_barcode_placeholder),
                        leadingIcon = Slots.`lambda$_1480920410`,
                        openKeyboardOnClick = true,
                    )
                    // The virtual keyboard is hidden before the barcode is submitted.
                    Button(
                        onClick = { keyboard.hide(); viewModel.submitExpressBarcode() },
                        modifier = Modifier.heightIn(min = 52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SwposUi.navy),
                    ) { Slots.`lambda$_655778571`() }
                }
                // The table is the only flexible child, so it grows and shrinks with the screen
                // height.
                ExpressTable(state, viewModel, Modifier.weight(1f))
                ExpressStats(state)
                ExpressActions(state, viewModel, navController)
            }
        }
        // The picker is composed on every pass with no condition here. The line editor, by
        // contrast, is composed only while showExpressLineEditor is true.
        ExpressCustomerPicker(state, viewModel, keyboard)
        if (state.showExpressLineEditor) ExpressLineEditor(state, viewModel)
    }
    // Confirming clears the flag, logs out, then opens login with popUpTo(0) inclusive, which
    // empties the back stack so Back cannot return to this register. Dismissing only clears the
    // flag.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            title = { Text(stringResource(R.string.main_logout_title)) },
            text = { Text(stringResource(R.string.main_logout_message)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmExit = false
                    viewModel.logout()
                    navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                }, content = Slots.`lambda$1811128716`)
            },
            dismissButton = { TextButton(onClick = { confirmExit = false }, content = Slots.`lambda$951512725`) },
            containerColor = SwposUi.surface,
        )
    }
}

/** Home, the cashier, date and time, network and battery, and exit. */
@Composable
private fun ExpressHeader(state: PosUiState, onHome: () -> Unit, onExit: () -> Unit) {
    // The cashier text has weight 1 and ellipsizes. It therefore absorbs any width shortage, and
    // the clock, network, battery and exit controls always keep their room.
    Row(
        Modifier.fillMaxWidth().background(SwposUi.navy).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onHome, content = Slots.`lambda$557788895`)
        Text(
            "${stringResource(R.string.pos_express_user)}: ${state.cashierUsername}",
            Modifier.weight(1f),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Date and time are pre-formatted strings from state, joined here with two spaces.
        Text("${state.statusDate}  ${state.statusTime}", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        // The 10 dp dot uses the accent colour when online and the danger colour when offline. The
        // label beside it follows the same flag.
        Box(Modifier.size(10.dp).background(if (state.isOnline) SwposUi.accent else SwposUi.danger, CircleShape))
        Text(
            stringResource(if (state.isOnline) R.string.main_status_online else R.string.main_status_offline),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
        // The battery block appears only when batteryPercent is not null. The icon follows
        // batteryCharging; a value of 57 reads "57%".
        state.batteryPercent?.let { percent ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (state.batteryCharging) Icons.Filled.BatteryChargingFull else Icons.Filled.BatteryStd,
                    null,
                    Modifier.size(18.dp),
                    tint = Color.White,
                )
                Text("$percent%", color = Color.White, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Exit only raises the confirmation. Logout happens in the dialog's confirm button.
        TextButton(onClick = onExit) {
            Slots.`lambda$171372744`()
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.pos_express_exit), color = Color.White)
        }
    }
}

/** The attached customer (or walk-in); tapping opens the picker, the pencil edits the customer. */
@Composable
private fun ExpressCustomerRow(state: PosUiState, viewModel: PosViewModel) {
    val customer = state.selectedCustomer
    // The whole row is clickable and opens the customer picker, whether or not a customer is
    // attached.
    Row(
        Modifier
            .fillMaxWidth()
            .background(SwposUi.surface, RoundedCornerShape(8.dp))
            .clickable(onClick = viewModel::openExpressCustomerPicker)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Person, null, tint = if (customer != null) SwposUi.accent else SwposUi.muted)
        Spacer(Modifier.width(8.dp))
        // Name and phone are filtered for blanks and joined with " · ". A phone of "" with the
        // name "Ann" gives just "Ann". A customer with both fields blank shows an empty string,
        // not the walk-in label, because the walk-in label is used only when no customer is
        // selected.
        Text(
            customer?.let { listOf(it.fullName, it.phoneNumber).filter(String::isNotBlank).joinToString(" · ") }
                ?: stringResource(R.string.pos_express_walk_in),
            Modifier.weight(1f),
            color = SwposUi.text,
            fontWeight = FontWeight.SemiBold,
        )
        // The edit button exists only while a customer is attached.
        if (customer != null) IconButton(onClick = viewModel::openEditCustomer, content = Slots.`lambda$1429249645`)
    }
}

/** The sale's rows under their column headings; the selected row stays in view. */
@Composable
private fun ExpressTable(state: PosUiState, viewModel: PosViewModel, modifier: Modifier) {
    val lines = state.cartItems
    val listState = rememberLazyListState()
    // This re-runs when the selected key or the row count changes, not when a row's contents
    // change. It scrolls to the selected row. If no row matches (no selection, or the row was
    // removed), it scrolls to the last row instead; with 5 rows that is index 4.
    LaunchedEffect(state.selectedExpressLineKey, lines.size) {
        val at = lines.indexOfFirst { it.lineKey == state.selectedExpressLineKey }
        if (at >= 0) listState.animateScrollToItem(at) else if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
    }
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = SwposUi.surface, border = BorderStroke(1.dp, SwposUi.border)) {
        Column {
            // The heading row uses the same 8 dp horizontal padding as the data rows, so the
            // weighted columns line up.
            Row(Modifier.fillMaxWidth().background(SwposUi.chip).padding(horizontal = 8.dp, vertical = 6.dp)) {
                HeaderCell(R.string.pos_express_col_no, ColNo)
                HeaderCell(R.string.pos_express_col_item_code, ColCode)
                HeaderCell(R.string.pos_express_col_item_name, ColName)
                HeaderCell(R.string.pos_express_col_description, ColDescription)
                HeaderCell(R.string.pos_express_col_qty, ColQty, TextAlign.End)
                HeaderCell(R.string.pos_express_col_price, ColPrice, TextAlign.End)
                // This is the same taxEnabled test that ExpressTableRow uses for its tax cell.
                if (state.taxEnabled) HeaderCell(R.string.pos_express_col_tax, ColTax, TextAlign.End)
                HeaderCell(R.string.pos_express_col_amount, ColAmount, TextAlign.End)
            }
            // An empty sale shows a centred hint instead of the list.
            if (lines.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.pos_express_empty_hint), color = SwposUi.muted)
                }
            } else {
                // The same list is handed to the key and content-type helpers. The key lambda
                // casts each entry to CartItem and uses its lineKey. LazyColumn keys must be
                // unique, so two rows with the same lineKey would fail.
                val rows: List<Any?> = lines
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    items(
                        count = rows.size,
                        key = ExpressItemKey({ _, line -> (line as CartItem).lineKey }, rows),
                        contentType = ExpressItemContentType(rows),
                    ) { index -> ExpressLineItem(index, lines, viewModel, state) }
                }
            }
        }
    }
}

/**
 * HeaderCell is a RowScope extension so it can take a weight. Headings are limited to one line,
 * while data cells allow two.
 */
@Composable
private fun RowScope.HeaderCell(label: Int, weight: Float, align: TextAlign = TextAlign.Start) {
    Text(
        stringResource(label),
        Modifier.weight(weight),
        color = SwposUi.muted,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        textAlign = align,
        maxLines = 1,
    )
}

/**
 * One sale row: its number, code, name (with an offer mark when a price rule touches it),
 * description, quantity (the typed quantity while one is being entered), unit price, tax and
 * amount with the line discount beneath. The selected row is tinted.
 */
@Composable
fun ExpressTableRow(
    index: Int,
    item: CartItem,
    selected: Boolean,
    qtyBuffer: String?,
    taxEnabled: Boolean,
    taxCents: Long,
    totalWithTaxCents: Long,
    lineGrossCents: Long,
    lineDiscountCents: Long,
    rulePricingHint: Boolean,
    onGlobalSelect: () -> Unit,
) {
    // Every row whose ruleLineKind is anything other than NONE is drawn in the accent colour, in
    // every cell that uses this text colour.
    val text = if (item.ruleLineKind == RuleLineKind.NONE) SwposUi.text else SwposUi.accent
    // The selected row gets a navy tint at 12% alpha. A tap calls onGlobalSelect and changes
    // nothing else here.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) SwposUi.navy.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onGlobalSelect)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is shown exactly as passed; no offset is added here.
        Cell(index.toString(), ColNo, SwposUi.muted)
        Cell(item.itemNumber, ColCode, text)
        Row(Modifier.weight(ColName), verticalAlignment = Alignment.CenterVertically) {
            Text(item.displayName, Modifier.weight(1f, fill = false), color = text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (rulePricingHint) Icon(Icons.Filled.LocalOffer, null, Modifier.padding(start = 4.dp).size(14.dp), tint = SwposUi.pending)
        }
        // A blank description falls back to the rule name.
        Cell(item.displayDescription.ifBlank { item.ruleName }, ColDescription, SwposUi.muted)
        // While qtyBuffer is not null, the typed digits are shown in navy with a bar cursor, so a
        // buffer of "12" reads "12▏". Otherwise the line's stored quantity is shown.
        Cell(qtyBuffer?.let { "$it▏" } ?: item.quantity.toString(), ColQty, if (qtyBuffer != null) SwposUi.navy else text, TextAlign.End)
        // The unit price is converted to cents first, so it goes through the same formatter as the
        // cent amounts.
        Cell(Money.centsToDisplay(Money.toCents(item.unitPrice)), ColPrice, text, TextAlign.End)
        if (taxEnabled) Cell(Money.centsToDisplay(taxCents), ColTax, SwposUi.muted, TextAlign.End)
        Column(Modifier.weight(ColAmount), horizontalAlignment = Alignment.End) {
            // With tax on, the caller's total including tax is shown as given. With tax off, the
            // amount is gross minus the line discount, so gross 1000 and discount 150 show 850
            // cents.
            Text(Money.centsToDisplay(if (taxEnabled) totalWithTaxCents else lineGrossCents - lineDiscountCents), color = text, fontWeight = FontWeight.SemiBold)
            // The discount sub-line appears only for a positive discount; zero or negative values
            // are not shown.
            if (lineDiscountCents > 0L) Text("-" + Money.centsToDisplay(lineDiscountCents), color = SwposUi.accent, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Each row draws its own divider below itself.
    HorizontalDivider(color = SwposUi.border)
}

@Composable
private fun RowScope.Cell(value: String, weight: Float, color: Color, align: TextAlign = TextAlign.Start) {
    // Data cells wrap to two lines, then ellipsize.
    Text(value, Modifier.weight(weight), color = color, textAlign = align, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** Lines, quantity, subtotal, discount, tax and total of the sale. */
@Composable
private fun ExpressStats(state: PosUiState) {
    val qty = state.cartItems.filter { it.ruleLineKind != RuleLineKind.CART_DISCOUNT }.sumOf { it.quantity }
    Row(
        Modifier.fillMaxWidth().background(SwposUi.surface, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Stat(R.string.pos_express_stat_lines, state.cartItems.size.toString())
        Stat(R.string.pos_express_stat_qty, qty.toString())
        // The subtotal, discount, tax and total come precomputed from state. Only the line count
        // and quantity are derived in this strip.
        Stat(R.string.pos_express_stat_subtotal, Money.centsToDisplay(state.shownSubtotalCents))
        Stat(R.string.pos_express_stat_discount, Money.centsToDisplay(state.shownDiscountCents))
        if (state.taxEnabled) Stat(R.string.pos_express_stat_tax, Money.centsToDisplay(state.shownTaxCents))
        // The spacer pushes the total to the right end of the strip.
        Spacer(Modifier.weight(1f))
        Stat(R.string.pos_express_stat_total, Money.centsToDisplay(state.shownTotalCents), big = true)
    }
}

@Composable
private fun Stat(label: Int, value: String, big: Boolean = false) {
    Column {
        Text(stringResource(label), color = SwposUi.muted, style = MaterialTheme.typography.labelSmall)
        Text(
            value,
            color = if (big) SwposUi.navy else SwposUi.text,
            fontWeight = FontWeight.Bold,
            style = if (big) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
        )
    }
}

/** Row moves, discount, void, hold, return, sales list, register hub and pay. */
@Composable
private fun ExpressActions(state: PosUiState, viewModel: PosViewModel, navController: NavHostController) {
    // An empty sale disables the row actions and Pay. Return, sales list and register hub stay
    // enabled, because they are passed true.
    val hasLines = state.cartItems.isNotEmpty()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The action buttons scroll sideways in their own row, so Pay stays fixed at the right
        // edge.
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Previous and next move the selection by -1 and +1; the view model decides what
            // happens at either end.
            item { ActionButton(R.string.pos_express_prev_row, hasLines) { viewModel.moveExpressSelection(-1) } }
            item { ActionButton(R.string.pos_express_next_row, hasLines) { viewModel.moveExpressSelection(1) } }
            item { ActionButton(R.string.pos_express_discount, hasLines, viewModel::openExpressDiscount) }
            item { ActionButton(R.string.pos_express_void, hasLines, viewModel::voidExpressLine) }
            // When hold is disabled, the hold button is left out of the row entirely rather than
            // greyed out.
            if (!state.holdSalesDisabled) item { ActionButton(R.string.pos_express_hold, hasLines, viewModel::holdCurrentSale) }
            item { ActionButton(R.string.pos_express_return, true, viewModel::openReturnLookup) }
            item { ActionButton(R.string.pos_express_sales, true) { navController.navigate(Screen.SalesList.route) } }
            item { ActionButton(R.string.pos_express_register, true) { navController.navigate(Screen.Register.route) } }
        }
        Button(
            onClick = viewModel::proceedToPayment,
            enabled = hasLines,
            modifier = Modifier.heightIn(min = 52.dp).widthIn(min = 160.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SwposUi.accent),
        ) { Text(stringResource(R.string.pos_express_pay), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
    }
}

@Composable
private fun ActionButton(label: Int, enabled: Boolean, onClick: () -> Unit) {
    // The label colour follows the enabled flag, because the explicit text colour overrides the
    // button's own disabled tint.
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.heightIn(min = 52.dp)) {
        Text(stringResource(label), color = if (enabled) SwposUi.navy else SwposUi.muted)
    }
}

/** Editor of the selected row: its price within the item's limits and its discount. */
@Composable
private fun ExpressLineEditor(state: PosUiState, viewModel: PosViewModel) {
    // The line is looked up by the selected key and may be null. In that case the title is empty
    // and the summary is skipped, but the price and discount fields still show.
    val line = state.cartItems.firstOrNull { it.lineKey == state.selectedExpressLineKey }
    KeyboardAwareDialogHost(onDismiss = viewModel::dismissExpressLineEditor) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(line?.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge, color = SwposUi.text, fontWeight = FontWeight.SemiBold)
            // The gross amount is read from the line, not multiplied out here.
            line?.let { Text("${it.quantity} × ${Money.centsToDisplay(Money.toCents(it.unitPrice))} = ${Money.centsToDisplay(it.lineGrossCents)}", color = SwposUi.muted) }
            // The editor passes the price input, error, minimum and maximum plus the discount
            // input and error straight from state. Edits go to the view model, so any checking
            // against the limits happens there, not in this composable.
            LinePriceFields(
                state.expressLinePriceInput, viewModel::onExpressLinePriceChange, state.expressLinePriceError, state.expressLineMinPrice, state.expressLineMaxPrice,
                state.expressLineDiscountInput, viewModel::onExpressLineDiscountChange, R.string.pos_express_discount, state.expressLineDiscountError,
            )
            // Cancel only dismisses the editor. Saving is left to saveExpressLineEditor.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                TextButton(onClick = viewModel::dismissExpressLineEditor, content = Slots.`lambda$_1632048675`)
                Button(onClick = viewModel::saveExpressLineEditor, content = Slots.`lambda$_101638497`)
            }
        }
    }
}

/**
 * Customer picker over the whole layout: search by name or number, attach a result, or add a new
 * customer (offered for a number nobody has). It closes once a customer is attached, unless their
 * group offer waits to be applied here.
 */
@Composable
fun ExpressCustomerPickerOverlay(
    state: PosUiState,
    viewModel: PosViewModel,
    onAddCustomer: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This captures the customer attached when the picker first appeared. It is remembered once
    // and is not updated later.
    val initialCustomerId = remember { state.selectedCustomer?.personId }
    // The effect runs once on entry and again whenever the selected customer's id changes. Each
    // time it hands the current and initial ids to dismissCustomerPicker, which decides whether to
    // close.
    LaunchedEffect(state.selectedCustomer?.personId) {
        dismissCustomerPicker(state.selectedCustomer?.personId, initialCustomerId, state, onDismiss)
    }
    KeyboardAwareDialogHost(onDismiss = onDismiss, dialogMaxWidth = 560.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.pos_attach_customer),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    color = SwposUi.text,
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(onClick = onDismiss, content = Slots.`lambda$_1009221569`)
            }
            CustomerSearchRow(state, viewModel, onAddCustomer) { Icon(Icons.Filled.PersonAdd, stringResource(R.string.cd_add_customer), tint = SwposUi.navy) }
            // When the seamless number lookup finds nobody, a new-customer button replaces the
            // no-match text. The no-match text appears only for a non-blank query with no results.
            if (state.seamlessCustomerNumberMissing) {
                TextButton(onClick = onAddCustomer) { Text(stringResource(R.string.customer_new)) }
            } else if (state.customerSearchQuery.isNotBlank() && state.customerSearchResults.isEmpty()) {
                Text(stringResource(R.string.customer_no_match), color = SwposUi.muted)
            }
            // Results are capped at 320 dp tall and keyed by personId, so each id must be unique
            // within the results.
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                items(state.customerSearchResults.size, key = { state.customerSearchResults[it].personId }) { index ->
                    val customer = state.customerSearchResults[index]
                    // Tapping a result only calls selectCustomer. Any closing comes through the
                    // effect above once the selected id changes.
                    CustomerResultRow(customer, Modifier.fillMaxWidth().clickable { viewModel.selectCustomer(customer) }.padding(vertical = 10.dp, horizontal = 4.dp))
                    HorizontalDivider(color = SwposUi.border)
                }
            }
            // The offer is copied to a local so the null check can smart-cast it. The row shows
            // only when a customer and an offer are both present.
            val offer = state.groupOffer
            if (state.selectedCustomer != null && offer != null) GroupOfferRow(offer, state, viewModel)
        }
    }
}
