/*
 * The seamless point-of-sale layout: everything on one screen with no dialogs on the way. A navy
 * header (home, cashier); on the left the item search, the category chips and a compact grid of
 * item tiles with their cart quantity and a minus button; on the right the ticket. The ticket
 * finds the customer by number as it is typed (with a button to create one for a number nobody
 * has), lists the lines (a tap opens the line editor in place of the list: variation, modifiers,
 * quantity, price within the item's limits and discount), takes coupons, and ends in the tax and
 * total with Save (hold) and Charge (pay). Scanner keys go to PosViewModel.onHardwareScanKey
 * through a SeamlessPosLayoutKeyHandler.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.LocalHardwareKeyRouter
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money

/** Slots of the seamless layout: icons and button labels. */
private val Slots = ComposableSingletonsSeamlessPosLayout

@Composable
fun SeamlessPosLayout(state: PosUiState, viewModel: PosViewModel, navController: NavHostController) {
    val hwKeys = LocalHardwareKeyRouter.current
    DisposableEffect(viewModel) {
        hwKeys.handler = SeamlessPosLayoutKeyHandler(viewModel)
        HardwareKeyDisposable(hwKeys)
    }
    Column(Modifier.fillMaxSize().background(SwposUi.bg)) {
        Row(
            Modifier.fillMaxWidth().background(SwposUi.navy).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    navController.navigate(Screen.Main.route) {
                        popUpTo(Screen.Main.route) { inclusive = false }
                        launchSingleTop = true
                    }
                },
                content = Slots.`lambda$_445164207`,
            )
            Image(
                painterResource(R.drawable.sw_logo_white_full),
                stringResource(R.string.app_title),
                Modifier.height(26.dp).widthIn(max = 140.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Person, null, tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(state.currentEmployee?.username ?: state.cashierUsername, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.weight(1f).fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SeamlessCatalog(state, viewModel, Modifier.weight(0.58f).fillMaxHeight())
            Surface(
                Modifier.weight(0.42f).fillMaxHeight(),
                shape = RoundedCornerShape(12.dp),
                color = SwposUi.surface,
                border = BorderStroke(1.dp, SwposUi.border),
            ) {
                val editor = state.seamlessLineEditor
                if (editor != null) SeamlessLineEditor(editor, viewModel) else SeamlessTicket(state, viewModel, navController)
            }
        }
    }
}

/** Search, category chips and the item grid. */
@Composable
private fun SeamlessCatalog(state: PosUiState, viewModel: PosViewModel, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CatalogSearch(state, viewModel)
        val chips = state.categories
        val chipContent = CategoryChipBarItemsContent(chips, state.selectedCategoryId, SwposUi.navy, { viewModel.selectCategory(it.id) }, rememberVectorPainter(Icons.Filled.Apps))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(count = chips.size, key = { chips[it].id }) { index -> chipContent(this, index) }
        }
        val items = state.gridItems
        val quantities = state.cartItems.filter { it.ruleLineKind == RuleLineKind.NONE && it.quantity > 0 }
            .groupingBy { it.itemId }.fold(0) { acc, line -> acc + line.cashierQty() }
        val content = SeamlessItemGridContent(items, quantities, state.priceRuleItemIds, viewModel::addToCart) { viewModel.decrementCartItem(it.itemId) }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(132.dp),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                count = items.size,
                key = SeamlessItemGridKey({ it.itemId }, items),
                span = SeamlessItemGridSpan({ _, _ -> GridItemSpan(1) }, items),
                contentType = SeamlessItemGridContentType(SeamlessItemGridNullKey, items),
            ) { index -> content(this, index) }
        }
    }
}

/** A compact item tile: name and price; in the cart, its quantity and a minus button; an offer mark. */
@Composable
fun SeamlessItemTile(row: ItemRow, qty: Int, hasRule: Boolean, onAdd: () -> Unit, onDecrement: () -> Unit) {
    Surface(
        onClick = onAdd,
        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (qty > 0) SwposUi.accent.copy(alpha = 0.08f) else SwposUi.surface,
        border = BorderStroke(if (qty > 0) 2.dp else 1.dp, if (qty > 0) SwposUi.accent else SwposUi.border),
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(row.name, Modifier.weight(1f), color = SwposUi.text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (hasRule) Icon(Icons.Filled.LocalOffer, null, Modifier.size(16.dp), tint = SwposUi.pending)
            }
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Money.centsToDisplay(Money.toCents(row.unitPrice)), Modifier.weight(1f), color = SwposUi.navy, style = MaterialTheme.typography.bodySmall)
                if (qty > 0) {
                    TileQtyBadge(qty, onDecrement)
                }
            }
        }
    }
}

/** Customer, lines, coupons, totals, Save and Charge. */
@Composable
private fun SeamlessTicket(state: PosUiState, viewModel: PosViewModel, navController: NavHostController) {
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.pos_seamless_ticket), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = SwposUi.text)
            Box {
                IconButton(onClick = { menuOpen = true }, content = Slots.`lambda$_138037119`)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem({ Text(stringResource(R.string.pos_strip_hold_list)) }, { menuOpen = false; navController.navigate(Screen.HoldList.route) })
                    DropdownMenuItem({ Text(stringResource(R.string.pos_strip_sales_list)) }, { menuOpen = false; navController.navigate(Screen.SalesList.route) })
                    DropdownMenuItem({ Text(stringResource(R.string.pos_strip_return)) }, { menuOpen = false; viewModel.openReturnLookup() })
                    DropdownMenuItem({ Text(stringResource(R.string.pos_strip_closing)) }, { menuOpen = false; navController.navigate(Screen.Closing.route) })
                }
            }
        }
        SeamlessCustomer(state, viewModel)
        state.returnSaleLabel?.let { Text(stringResource(R.string.pos_return_banner, it), color = SwposUi.danger, fontWeight = FontWeight.SemiBold) }
        HorizontalDivider(color = SwposUi.border)
        val lines = state.cartItems
        if (lines.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.pos_cart_empty), color = SwposUi.muted)
            }
        } else {
            LazyColumn(Modifier.weight(1f)) {
                items(lines.size, key = { lines[it].lineKey }) { index -> SeamlessTicketLine(lines[index], viewModel) }
            }
        }
        if (state.couponsAvailable && state.returnSaleLabel == null) CouponField(state, viewModel, Slots.`lambda$_689505409`)
        HorizontalDivider(color = SwposUi.border)
        if (state.shownDiscountCents != 0L) TotalLine(stringResource(R.string.pos_label_discount), -state.shownDiscountCents, SwposUi.accent)
        if (state.taxEnabled) TotalLine(stringResource(R.string.pos_seamless_tax), state.shownTaxCents, SwposUi.muted)
        TotalLine(stringResource(R.string.pos_seamless_total), state.shownTotalCents, SwposUi.text, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!state.holdSalesDisabled && state.returnSaleLabel == null) {
                OutlinedButton(onClick = viewModel::holdCurrentSale, Modifier.heightIn(min = 52.dp)) { Text(stringResource(R.string.pos_seamless_save)) }
            }
            Button(
                onClick = viewModel::proceedToPayment,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SwposUi.accent),
            ) { Text(stringResource(R.string.pos_seamless_charge) + "  " + Money.centsToDisplay(state.shownTotalCents), fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The attached customer with edit and remove, and the group offer for them; with none attached,
 * the search by number, its matches and, for a number nobody has, the create button.
 */
@Composable
private fun SeamlessCustomer(state: PosUiState, viewModel: PosViewModel) {
    val customer = state.selectedCustomer
    if (customer != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Person, null, tint = SwposUi.accent)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(customer.fullName, color = SwposUi.text, fontWeight = FontWeight.SemiBold)
                Text(customer.phoneNumber, color = SwposUi.muted, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = viewModel::openEditCustomer, content = Slots.`lambda$_1450408527`)
            IconButton(onClick = viewModel::removeCustomer, content = Slots.`lambda$1418326696`)
        }
        state.groupOffer?.let { offer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.pos_seamless_customer_offer), color = SwposUi.text, style = MaterialTheme.typography.labelMedium)
                    Text(groupOfferDetail(offer), color = if (state.groupOfferApplied) SwposUi.accent else SwposUi.muted, style = MaterialTheme.typography.bodySmall)
                }
                GroupOfferButton(state.groupOfferApplied, state.cartItems.isNotEmpty(), viewModel::applyGroupOffer, viewModel::removeGroupOffer)
            }
        }
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppTextField(
            value = state.customerSearchQuery,
            onValueChange = viewModel::onCustomerSearchQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = stringResource(R.string.pos_seamless_customer_search),
            leadingIcon = { Icon(Icons.Filled.Person, null, tint = SwposUi.muted) },
            openKeyboardOnClick = true,
        )
        if (state.seamlessCustomerNumberMissing) Button(onClick = viewModel::openCreateCustomer, content = Slots.`lambda$1730435011`)
    }
    state.customerSearchResults.take(4).forEach { match ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { viewModel.selectCustomer(match) }.padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(match.fullName, Modifier.weight(1f), color = SwposUi.text, fontWeight = FontWeight.SemiBold)
            Text(match.phoneNumber, color = SwposUi.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One ticket line: quantity, name, detail and net amount; a cashier line opens the line editor. */
@Composable
private fun SeamlessTicketLine(line: CartItem, viewModel: PosViewModel) {
    val editable = line.ruleLineKind == RuleLineKind.NONE && line.quantity > 0
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = editable, onClick = OpenSeamlessLineEditorAction(viewModel, line))
            .padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${line.quantity} ×", Modifier.width(44.dp), color = SwposUi.navy, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(line.displayName, color = if (editable) SwposUi.text else SwposUi.accent, fontWeight = FontWeight.SemiBold)
            val detail = listOf(line.displayDescription.ifBlank { line.ruleName }, if (line.lineDiscountCents > 0) "-" + Money.centsToDisplay(line.lineDiscountCents) else "")
                .filter(String::isNotBlank).joinToString(" · ")
            if (detail.isNotBlank()) Text(detail, color = SwposUi.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text(Money.centsToDisplay(line.lineNetCents), color = SwposUi.text)
    }
}

@Composable
private fun TotalLine(label: String, cents: Long, color: Color, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        Text(Money.centsToDisplay(cents), color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/** The line editor in place of the ticket: variation, modifiers, quantity, price and discount. */
@Composable
private fun SeamlessLineEditor(editor: SeamlessLineEditorState, viewModel: PosViewModel) {
    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(editor.itemName, style = MaterialTheme.typography.titleLarge, color = SwposUi.text, fontWeight = FontWeight.SemiBold)
        LineEditorFields(editor, viewModel)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton(onClick = viewModel::dismissLineEditor, content = Slots.`lambda$_1802832815`)
            Button(onClick = viewModel::saveLineEditor, enabled = editor.canSave, content = Slots.`lambda$_1462854705`)
        }
    }
}
