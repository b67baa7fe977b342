/*
 * Builds the phone-sized point-of-sale screen. It has a navy header with a clock and action
 * buttons, an optional group-offer row, a barcode field, a three-column item grid and a checkout
 * button showing cart quantity and total. Data arrives as one PosUiState snapshot, and every user
 * action goes out as a call on PosViewModel, so the layout keeps no cart data of its own. A
 * one-second ticker drives the clock. The derived overlayOpen flag decides whether hardware keys
 * go to a PosHardwareKeyHandler and whether the barcode field gets focus back with soft keyboards
 * hidden. The express customer picker is stacked over the main column inside a shared Box.
 */
package com.alravo.swpos.ui.screens

import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.LocalHardwareKeyRouter
import com.alravo.swpos.ui.keyboard.LocalVirtualKeyboard
import com.alravo.swpos.ui.keyboard.VirtualKeyboardController
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Renders the screen from state alone and forwards events to viewModel; navController is used only
 * by the home button. Composition locals supply the host view, the in-app virtual keyboard
 * controller and the hardware key router that the effects below reconfigure.
 */
@Composable
fun MobilePosLayout(
    state: PosUiState,
    viewModel: PosViewModel,
    navController: NavHostController,
) {
    val view = LocalView.current
    val keyboard = LocalVirtualKeyboard.current
    val hwKeys = LocalHardwareKeyRouter.current
    val focusRequester = remember { FocusRequester() }
    // The only local mutable state; each write recomposes whatever reads dateText and timeText.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // True while any dialog-like state is active: create customer, option picker, express customer
    // picker, return lookup or return reason. Of these, this layout itself draws only the express
    // customer picker, but the flag governs key routing and focus for all of them.
    val overlayOpen = state.showCreateCustomer || state.optionPicker != null ||
        state.showExpressCustomerPicker || state.showReturnLookup || state.showReturnReason

    // Keyed on Unit, so the loop starts once when the layout enters composition and is cancelled
    // when it leaves; delay suspends rather than blocking the UI thread.
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis = System.currentTimeMillis()
            delay(1000L)
        }
    }

    // Restarts whenever overlayOpen flips. While an overlay is open it does nothing. When none is
    // open, including on first composition, it hides the in-app keyboard and the system IME, waits
    // 50 ms, focuses the barcode field, then hides the IME again in case the focus change raised
    // it.
    LaunchedEffect(overlayOpen) {
        if (overlayOpen) return@LaunchedEffect
        keyboard.hide()
        // getSystemService can return null here, hence the safe calls on imm.
        val imm = view.context.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        delay(50)
        focusRequester.requestFocus()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Key routing follows the same flag. While an overlay is open, the router's handler is
    // cleared, so the key handler never acts on presses made during a dialog. Otherwise a
    // fresh handler bound to viewModel is installed. onDispose clears it before every re-run and
    // when the screen leaves, so no handler outlives this layout.
    DisposableEffect(overlayOpen) {
        if (overlayOpen) {
            hwKeys.handler = null
        } else {
            hwKeys.handler = PosHardwareKeyHandler(viewModel)
        }
        onDispose { hwKeys.handler = null }
    }

    // Both strings are rebuilt only when nowMillis changes, about once a second. The date uses the
    // device locale. The time uses Locale.US with a 12-hour clock, so 14:05:09 shows as "02:05:09
    // PM".
    val dateText = remember(nowMillis) {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(nowMillis))
    }
    val timeText = remember(nowMillis) {
        SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date(nowMillis))
    }

    // Feeds the per-tile quantity badges. Cart-discount lines are dropped, then quantities of
    // lines sharing an itemId are summed. For example, two lines for item 7 with quantities 2 and
    // 3 map 7 to 5. Recomputed only when cartItems changes.
    val itemQuantityById = remember(state.cartItems) {
        state.cartItems
            .filter { it.ruleLineKind != RuleLineKind.CART_DISCOUNT }
            .groupingBy { it.itemId }
            .fold(0) { acc, line -> acc + line.quantity }
    }

    // Same filter, summed over all items for the checkout badge. For example, lines of 2, 3 and 1
    // plus a discount line give 6.
    val totalCartQuantity = remember(state.cartItems) {
        state.cartItems
            .filter { it.ruleLineKind != RuleLineKind.CART_DISCOUNT }
            .sumOf { it.quantity }
    }

    // Counts every line, discount lines included, so it can be true while totalCartQuantity is 0.
    // It enables both checkout and the group-offer button.
    val hasCartItems = state.cartItems.isNotEmpty()

    Box(modifier = Modifier.fillMaxSize()) {
    // PosScreen, which hosts this layout, already reserves the keyboard's height below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
    ) {
        // Header callbacks map straight to view-model actions. Home calls navigate without popping
        // anything, so the main route is pushed onto the back stack.
        MobilePosHeader(
            dateText = dateText,
            timeText = timeText,
            hasCustomer = state.selectedCustomer != null,
            onCustomer = viewModel::openExpressCustomerPicker,
            onEditCustomer = viewModel::openEditCustomer,
            onReturn = viewModel::openReturnLookup,
            onHome = {
                navController.navigate(Screen.Main.route)
            },
        )
        // weight(1f) gives this column all the height left under the header. Inside it, the grid
        // takes its own weight, so the barcode field and checkout button keep their natural
        // heights.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The row appears only when groupOffer is non-null. The label falls back from a
            // non-blank fullName to a non-blank firstName, then to the attach-customer prompt.
            state.groupOffer?.let { offer ->
                val customerName = state.selectedCustomer?.fullName?.takeIf { it.isNotBlank() }
                    ?: state.selectedCustomer?.firstName?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.pos_attach_customer)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            customerName,
                            color = SwposUi.text,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Accent colour marks an applied offer, muted colour one not yet applied;
                        // up to three lines before ellipsis.
                        Text(
                            groupOfferDetail(offer),
                            color = if (state.groupOfferApplied) SwposUi.accent else SwposUi.muted,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Receives the applied flag and both callbacks; disabled while the cart has no
                    // lines.
                    GroupOfferButton(
                        applied = state.groupOfferApplied,
                        enabled = hasCartItems,
                        onApply = viewModel::applyGroupOffer,
                        onRemove = viewModel::removeGroupOffer,
                    )
                }
            }
            // This field is the focusRequester target, so the overlay effect returns focus here.
            // Text changes go to onExpressBarcodeChange; it is fed by the scanner, so it has no
            // on-screen keyboard button.
            AppTextField(
                value = state.expressBarcodeInput,
                onValueChange = viewModel::onExpressBarcodeChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                placeholder = stringResource(R.string.pos_mobile_barcode_placeholder),
                singleLine = true,
                extraTrailingIcon = {
                    Icon(
                        Icons.Filled.QrCodeScanner,
                        contentDescription = null,
                        tint = SwposUi.accent,
                        modifier = Modifier.size(26.dp),
                    )
                },
                showKeyboardIcon = false,
            )
            // Tapping a tile adds it to the cart. Decrement passes only the itemId. The badges
            // come from itemQuantityById, and priceRuleItemIds is passed through unchanged.
            ItemTileGrid(
                items = state.gridItems,
                onItemClick = viewModel::addToCart,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                columns = 3,
                quantitiesByItemId = itemQuantityById,
                onDecrementQuantity = { item -> viewModel.decrementCartItem(item.itemId) },
                priceRuleItemIds = state.priceRuleItemIds,
            )
            // Hides the in-app keyboard before proceedToPayment; disabled while the cart is empty.
            Button(
                onClick = {
                    keyboard.hide()
                    viewModel.proceedToPayment()
                },
                enabled = hasCartItems,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = SwposUi.accent,
                    contentColor = Color.White,
                    disabledContainerColor = SwposUi.chip,
                    disabledContentColor = SwposUi.muted,
                ),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.ShoppingCart,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                        Text(
                            stringResource(R.string.pos_mobile_checkout),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The count is omitted at zero, for example when the only line is a cart
                        // discount.
                        if (totalCartQuantity > 0) {
                            Text(
                                totalCartQuantity.toString(),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    // The total comes from cartTotals.totalCents, formatted by
                    // Money.centsToDisplay.
                    Text(
                        Money.centsToDisplay(state.cartTotals.totalCents),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    } // Column
    // Drawn after the Column inside the Box, so it sits on top. Both exits hide the keyboard and
    // dismiss the picker. Adding a customer dismisses first, then opens create-customer.
    ExpressCustomerPicker(state, viewModel, keyboard)

    } // Box
}

/** The customer picker while it is asked for, over the layout it is drawn last in. */
@Composable
internal fun ExpressCustomerPicker(state: PosUiState, viewModel: PosViewModel, keyboard: VirtualKeyboardController) {
    if (state.showExpressCustomerPicker) {
        ExpressCustomerPickerOverlay(
            state = state,
            viewModel = viewModel,
            onAddCustomer = {
                keyboard.hide()
                viewModel.dismissExpressCustomerPicker()
                viewModel.openCreateCustomer()
            },
            onDismiss = {
                keyboard.hide()
                viewModel.dismissExpressCustomerPicker()
            },
        )
    }
}

/**
 * Stateless header row: every action is a lambda from the caller. From left to right it shows the
 * logo, the date and time centred in the spare width, then return, optional edit, customer and
 * home buttons, each with a 48 dp touch target.
 */
@Composable
private fun MobilePosHeader(
    dateText: String,
    timeText: String,
    hasCustomer: Boolean,
    onCustomer: () -> Unit,
    onEditCustomer: () -> Unit,
    onReturn: () -> Unit,
    onHome: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SwposUi.navy)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Height is fixed and width is capped at 140 dp, so a wide logo cannot crowd out the clock
        // and buttons.
        Image(
            painter = painterResource(R.drawable.sw_logo_white_full),
            contentDescription = stringResource(R.string.app_title),
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .height(28.dp)
                .widthIn(max = 140.dp),
        )
        // weight(1f) lets the clock take whatever width the logo and buttons leave; on narrow
        // screens both texts ellipsize instead of wrapping.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                dateText,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                timeText,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(
            onClick = onReturn,
            modifier = Modifier.size(48.dp),
            content = ComposableSingletonsMobilePosLayoutKt.returnIcon,
        )
        // The edit button exists only while a customer is attached.
        if (hasCustomer) {
            IconButton(
                onClick = onEditCustomer,
                modifier = Modifier.size(48.dp),
                content = ComposableSingletonsMobilePosLayoutKt.editIcon,
            )
        }
        IconButton(
            onClick = onCustomer,
            modifier = Modifier.size(48.dp),
        ) {
            // An accent tint marks an attached customer. Tapping opens the express picker either
            // way.
            Icon(
                Icons.Filled.Person,
                contentDescription = stringResource(R.string.pos_attach_customer),
                tint = if (hasCustomer) SwposUi.accent else Color.White,
            )
        }
        IconButton(
            onClick = onHome,
            modifier = Modifier.size(48.dp),
            content = ComposableSingletonsMobilePosLayoutKt.homeIcon,
        )
    }
}
