/*
 * Holds one immutable snapshot of the quick-sales screen: the typed input and the sum terms parsed
 * from it, the resulting amount, the chosen payment method, checkout progress with any QR bitmap
 * or payment link, and print, error and register flags.
 */
package com.alravo.swpos.ui.screens

import android.graphics.Bitmap
import com.alravo.swpos.data.LocalSaleRow
import com.alravo.swpos.util.CurrencyFormat

/**
 * Every field has a default, so QuickSalesUiState() starts at the ENTRY step with empty input, a
 * zero amount, cash selected and checkout IDLE. CurrencyFormat.symbol is read only when the
 * constructor runs without a currencySymbol argument, while copy() keeps the existing symbol.
 */
data class QuickSalesUiState(
    val step: QuickSalesStep = QuickSalesStep.ENTRY,
    val rawInput: String = "",
    val sumTerms: List<String> = emptyList(),
    val sumTermsDisplay: List<String> = emptyList(),
    val sumEquation: String = "",
    val amountText: String = "",
    val amountNumber: String = "",
    val amount: Double = 0.0,
    val currencySymbol: String = CurrencyFormat.symbol,
    val canPay: Boolean = false,
    val selectedPayment: QuickSalesPayMethod = QuickSalesPayMethod.CASH,
    val companyName: String = "",
    val isOnline: Boolean = false,
    val showCashConfirm: Boolean = false,
    val checkoutState: QuickSalesCheckoutState = QuickSalesCheckoutState.IDLE,
    val checkoutMessage: String? = null,
    val qrBitmap: Bitmap? = null,
    val paymentUrl: String? = null,
    val shareText: String? = null,
    val reference: String? = null,
    val lastSale: LocalSaleRow? = null,
    val printStatus: String? = null,
    val errorMessage: String? = null,
    val needsRegisterOpen: Boolean = false,
    val isSubmitting: Boolean = false
)
