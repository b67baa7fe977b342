/*
 * Quick sale: the cashier keys one amount (optionally a sum of terms) on a keypad and takes it by
 * cash, BenefitPay QR or pay link. The screen only draws QuickSalesUiState and forwards taps to
 * QuickSalesViewModel; its step decides the body: ENTRY/CASH_CONFIRM show the keypad (with the
 * cash confirmation over it), QR/PAYLINK the checkout panel, RECEIPT the finished sale. Two
 * one-shot flags are acted on here and cleared through the view model: needsRegisterOpen sends
 * the cashier to the register-open screen first, shareText opens the system share sheet.
 */
package com.alravo.swpos.ui.screens

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money

@Composable
fun QuickSalesScreen(
    navController: NavHostController,
    viewModel: QuickSalesViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The register must be open before selling: this screen is replaced by the open screen, which
    // comes back here once the register is open.
    LaunchedEffect(state.needsRegisterOpen) {
        if (state.needsRegisterOpen) {
            viewModel.consumeRegisterOpen()
            navController.navigate(Screen.RegisterOpen.nextRoute("quick_sales")) {
                popUpTo(Screen.QuickSales.route) { inclusive = true }
            }
        }
    }
    LaunchedEffect(state.shareText) {
        val text = state.shareText ?: return@LaunchedEffect
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.quick_sales_share_paylink))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        viewModel.consumeShare()
    }

    Column(Modifier.fillMaxSize().background(SwposUi.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        QuickSalesTopBar(state, onHome = {
            if (!navController.popBackStack(Screen.Main.route, inclusive = false)) {
                navController.navigate(Screen.Main.route) { popUpTo(0) { inclusive = true } }
            }
        })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (state.step) {
                QuickSalesStep.ENTRY, QuickSalesStep.CASH_CONFIRM -> QuickSalesEntry(state, viewModel)
                QuickSalesStep.QR, QuickSalesStep.PAYLINK -> QuickSalesCheckout(state, viewModel)
                QuickSalesStep.RECEIPT -> QuickSalesReceipt(state, viewModel)
            }
        }
    }

    if (state.showCashConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::dismissCashConfirm,
            title = { Text(stringResource(R.string.quick_sales_confirm_cash_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.quick_sales_confirm_cash_message))
                    Text(
                        Money.centsToDisplay(Money.toCents(state.amount)),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = SwposUi.navy,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmCash, enabled = !state.isSubmitting) {
                    Text(stringResource(R.string.quick_sales_confirm_cash_action), color = SwposUi.navy)
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissCashConfirm) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** Navy bar: the white home icon, title with company name, and an online/offline dot. */
@Composable
private fun QuickSalesTopBar(state: QuickSalesUiState, onHome: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(SwposUi.navy).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onHome, content = ComposableSingletonsQuickSalesScreenKt.homeIcon)
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.quick_sales_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = SwposUi.surface,
            )
            if (state.companyName.isNotBlank()) {
                Text(state.companyName, style = MaterialTheme.typography.bodySmall, color = SwposUi.chip)
            }
        }
        Box(
            Modifier.size(10.dp).background(if (state.isOnline) SwposUi.accent else SwposUi.danger, CircleShape),
        )
        Spacer(Modifier.size(8.dp))
    }
}

/**
 * Amount display, sum terms, payment choice and the pay button, with the keypad below them, or
 * beside them on a wide screen.
 */
@Composable
private fun QuickSalesEntry(state: QuickSalesUiState, viewModel: QuickSalesViewModel) {
    BoxWithConstraints {
        if (maxWidth >= 720.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { QuickSalesAmountPanel(state, viewModel) }
                Box(Modifier.weight(1f)) { QuickSalesKeypad(viewModel) }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                QuickSalesKeypad(viewModel)
                QuickSalesAmountPanel(state, viewModel)
            }
        }
    }
}

@Composable
private fun QuickSalesAmountPanel(state: QuickSalesUiState, viewModel: QuickSalesViewModel) {
    SwposCard {
        Text(stringResource(R.string.quick_sales_amount_label), color = SwposUi.muted, style = MaterialTheme.typography.labelLarge)
        Text(
            state.amountText,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
            color = SwposUi.text,
            textAlign = TextAlign.End,
        )
        if (state.sumTerms.isNotEmpty()) {
            // Each term is a chip; tapping it drops it from the sum.
            FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                state.sumTermsDisplay.forEachIndexed { index, term ->
                    FilterChip(
                        selected = false,
                        onClick = { viewModel.onRemoveTerm(index) },
                        label = { Text(term) },
                        trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(14.dp)) },
                    )
                }
            }
            Text(
                "${state.sumEquation} = ${Money.centsToDisplay(Money.toCents(state.amount))}",
                color = SwposUi.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PayMethodChip(state, QuickSalesPayMethod.CASH, R.string.quick_sales_pay_cash, viewModel)
        PayMethodChip(state, QuickSalesPayMethod.QR, R.string.quick_sales_pay_qr, viewModel)
        PayMethodChip(state, QuickSalesPayMethod.PAYLINK, R.string.quick_sales_pay_paylink, viewModel)
    }
    state.errorMessage?.let { Text(it, color = SwposUi.danger, style = MaterialTheme.typography.bodyMedium) }
    if (!state.canPay) {
        Text(stringResource(R.string.quick_sales_enter_hint), color = SwposUi.muted, style = MaterialTheme.typography.bodyMedium)
    }
    SwposPrimaryButton(
        text = stringResource(R.string.quick_sales_pay_action),
        onClick = viewModel::startPayment,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.canPay && !state.isSubmitting,
        color = SwposUi.accent,
    )
}

@Composable
private fun RowScope.PayMethodChip(
    state: QuickSalesUiState,
    method: QuickSalesPayMethod,
    labelRes: Int,
    viewModel: QuickSalesViewModel,
) {
    FilterChip(
        selected = state.selectedPayment == method,
        onClick = { viewModel.selectPayment(method) },
        label = { Text(stringResource(labelRes)) },
        modifier = Modifier.weight(1f),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = SwposUi.navy,
            selectedLabelColor = SwposUi.surface,
        ),
    )
}

/** 1-9, then 00 / 0 / backspace, then clear and "+" (add the input as a sum term). */
@Composable
private fun QuickSalesKeypad(viewModel: QuickSalesViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in listOf("123", "456", "789")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { digit -> KeypadKey(digit.toString()) { viewModel.onDigit(digit) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KeypadKey(stringResource(R.string.quick_sales_double_zero), onClick = viewModel::onDoubleZero)
            KeypadKey("0") { viewModel.onDigit('0') }
            KeypadKey("", icon = {
                Icon(
                    Icons.AutoMirrored.Filled.Backspace,
                    stringResource(R.string.cd_quick_sales_backspace),
                    tint = SwposUi.navy,
                )
            }, onClick = viewModel::onBackspace)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KeypadKey(stringResource(R.string.quick_sales_clear), onClick = viewModel::onClear)
            KeypadKey("+", onClick = viewModel::onAddTerm)
        }
    }
}

@Composable
private fun RowScope.KeypadKey(label: String, icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.weight(1f).height(52.dp),
        shape = RoundedCornerShape(10.dp),
        color = SwposUi.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, SwposUi.border),
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (icon != null) icon() else {
                Text(label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = SwposUi.text)
            }
        }
    }
}

/** QR or pay-link checkout: connecting, waiting with the code / link, or failed; always cancellable. */
@Composable
private fun QuickSalesCheckout(state: QuickSalesUiState, viewModel: QuickSalesViewModel) {
    val paylink = state.step == QuickSalesStep.PAYLINK
    SwposCard {
        Text(
            stringResource(if (paylink) R.string.quick_sales_pay_paylink else R.string.quick_sales_pay_qr),
            style = MaterialTheme.typography.titleMedium,
            color = SwposUi.muted,
        )
        Text(
            Money.centsToDisplay(Money.toCents(state.amount)),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = SwposUi.text,
        )
        state.reference?.let {
            Text(stringResource(R.string.pos_benefitpay_reference, it), color = SwposUi.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        when (state.checkoutState) {
            QuickSalesCheckoutState.IDLE, QuickSalesCheckoutState.CONNECTING -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(24.dp), color = SwposUi.navy, strokeWidth = 3.dp)
                Spacer(Modifier.size(12.dp))
                Text(stringResource(R.string.pos_benefitpay_connecting), color = SwposUi.text)
            }
            QuickSalesCheckoutState.WAITING -> {
                state.qrBitmap?.let {
                    Image(it.asImageBitmap(), stringResource(R.string.pos_benefitpay_scan), Modifier.size(220.dp).align(Alignment.CenterHorizontally))
                }
                if (paylink) {
                    Text(stringResource(R.string.quick_sales_paylink_hint), color = SwposUi.muted)
                    state.paymentUrl?.let { Text(it, color = SwposUi.navy, style = MaterialTheme.typography.bodySmall) }
                    OutlinedButton(onClick = viewModel::sharePaylinkAgain, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.quick_sales_share_paylink))
                    }
                }
                Text(
                    stringResource(if (paylink) R.string.quick_sales_waiting_payment else R.string.quick_sales_waiting_customer),
                    color = SwposUi.pending,
                    fontWeight = FontWeight.Medium,
                )
            }
            QuickSalesCheckoutState.FAILED -> {
                Text(state.checkoutMessage.orEmpty(), color = SwposUi.danger, fontWeight = FontWeight.Medium)
                OutlinedButton(onClick = viewModel::startPayment, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_retry))
                }
            }
        }
    }
    state.errorMessage?.let { Text(it, color = SwposUi.danger) }
    SwposPrimaryButton(
        text = stringResource(R.string.action_cancel),
        onClick = viewModel::cancelCheckout,
        modifier = Modifier.fillMaxWidth(),
        color = SwposUi.danger,
    )
}

/** The stored sale: amount, tender, sync state and print result, with print and new-sale actions. */
@Composable
private fun QuickSalesReceipt(state: QuickSalesUiState, viewModel: QuickSalesViewModel) {
    val sale = state.lastSale
    SwposCard {
        Text(stringResource(R.string.pos_sale_complete), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SwposUi.accent)
        Text(
            Money.centsToDisplay(sale?.totalCents ?: Money.toCents(state.amount)),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = SwposUi.text,
        )
        if (sale != null) {
            Text(stringResource(R.string.sales_order_number, (sale.serverSaleId ?: sale.id).toString()), color = SwposUi.muted)
            Text(saleStatusLabel(sale.syncStatus), color = saleStatusColor(sale.syncStatus), fontWeight = FontWeight.Medium)
            sale.benefitPayReference?.let {
                Text(stringResource(R.string.pos_benefitpay_reference, it), color = SwposUi.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        state.printStatus?.let { Text(it, color = SwposUi.navy, style = MaterialTheme.typography.bodyMedium) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = viewModel::printReceipt, modifier = Modifier.weight(1f).height(52.dp)) {
            Text(stringResource(R.string.pos_print_receipt))
        }
        SwposPrimaryButton(
            text = stringResource(R.string.pos_new_sale),
            onClick = viewModel::startNewSale,
            modifier = Modifier.weight(1f),
            color = SwposUi.accent,
        )
    }
}
