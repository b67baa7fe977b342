/*
 * Holds one immutable snapshot of the point-of-sale screen and derives the figures the screen
 * shows from it. The stored fields cover catalog browsing, the cart, the customer, offers and
 * coupons, the payment step, the receipt, WhatsApp delivery, restaurant options, returns, express
 * entry and device status. The computed properties turn these into displayed totals, preferring
 * priced-offer figures over raw cart totals when an offer exists. They also derive the payment
 * balance and a live cash-change preview from the raw digits typed as the payment amount. Last,
 * they choose the catalog grid, where a search query takes priority over the category filter.
 */
package com.alravo.swpos.ui.screens

import android.graphics.Bitmap
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.LocalSaleRow
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.util.Money

/**
 * The defaults describe an empty cart on the CART step with cash as the only payment type, and a
 * selectedCategoryId of -1 meaning no category filter. As a data class it is changed by copying,
 * and every getter below is recomputed from the current fields on each read.
 */
data class PosUiState(
    val searchQuery: String = "",
    val searchResults: List<ItemRow> = emptyList(),
    val allItems: List<ItemRow> = emptyList(),
    val priceRuleItemIds: Set<Int> = emptySet(),
    val categories: List<CategoryChipRow> = emptyList(),
    val selectedCategoryId: Int = -1,
    val cartItems: List<CartItem> = emptyList(),
    val customerSearchQuery: String = "",
    val customerSearchResults: List<CustomerRow> = emptyList(),
    val seamlessCustomerNumberMissing: Boolean = false,
    val selectedCustomer: CustomerRow? = null,
    val groupOffer: com.alravo.swpos.pricing.FixedOffer? = null,
    val groupOfferApplied: Boolean = false,
    val cartDiscounts: List<com.alravo.swpos.pricing.CartDiscount> = emptyList(),
    val pricedOffer: com.alravo.swpos.data.GroupOfferReceipt.Totals? = null,
    val rulePrompt: RulePrompt? = null,
    val dismissedRulePromptKey: String? = null,
    val appliedCoupons: List<AppliedCoupon> = emptyList(),
    val couponsAvailable: Boolean = false,
    val couponInput: String = "",
    val couponError: String? = null,
    val currentStep: PosStep = PosStep.CART,
    val payments: List<PaymentLine> = emptyList(),
    val paymentTypeOptions: List<String> = listOf("cash"),
    val selectedPaymentType: String = "cash",
    val paymentAmountInput: String = "",
    val paymentError: String? = null,
    val lastCompletedSale: Long? = null,
    val receiptSale: LocalSaleRow? = null,
    val isProcessingPayment: Boolean = false,
    val showPaidSuccessToast: Boolean = false,
    val snackbarMessage: String? = null,
    val printStatus: String? = null,
    val receiptReturnSecondsRemaining: Int? = null,
    val benefitPayState: BenefitPayState = BenefitPayState.IDLE,
    val benefitPayQrBitmap: Bitmap? = null,
    val benefitPayErrorMessage: String? = null,
    val benefitPayAmount: Double = 0.0,
    val benefitPayReferenceNumber: String? = null,
    val benefitPayTransactionStatus: String? = null,
    val posLayoutMode: String = "items",
    val hideOutOfStockItems: Boolean = false,
    val resumedHoldId: Long? = null,
    val topCategories: List<CategoryChipRow> = emptyList(),
    val drillLevel: CategoryDrillLevel = CategoryDrillLevel.TOP,
    val selectedTopCategory: CategoryChipRow? = null,
    val selectedSubCategory: CategoryChipRow? = null,
    val categoryPath: List<CategoryChipRow> = emptyList(),
    val cartTotals: com.alravo.swpos.util.LineTaxResult = com.alravo.swpos.util.LineTaxResult(),
    val optionPicker: ItemOptionPickerState? = null,
    val seamlessLineEditor: SeamlessLineEditorState? = null,
    val currentSubCategories: List<CategoryChipRow> = emptyList(),
    val receiptQrBitmap: Bitmap? = null,
    val receiptCustomerPhone: String = "",
    val whatsappCountryCode: String = "973",
    val whatsappLocalNumber: String = "",
    val whatsappState: WhatsAppUiState = WhatsAppUiState.IDLE,
    val whatsappMessage: String? = null,
    val whatsappReceiptEnabled: Boolean = true,
    val whatsappCountryIso: String = "BH",
    val changeUserDuringSales: Boolean = false,
    val holdSalesDisabled: Boolean = false,
    val splitPaymentEnabled: Boolean = true,
    val storeAccountsEnabled: Boolean = false,
    val zeroAmountSalesEnabled: Boolean = false,
    val pinEmployees: List<SaleEmployeeRow> = emptyList(),
    val currentEmployee: SaleEmployeeRow? = null,
    val taxEnabled: Boolean = false,
    val isRestaurant: Boolean = false,
    val deliveryProviders: List<DeliveryProviderOption> = emptyList(),
    val selectedDeliveryProvider: String? = null,
    val pagerNumber: String? = null,
    val pagerStatus: PagerUiStatus = PagerUiStatus.Idle,
    val selectedTableUuid: String? = null,
    val selectedTableName: String? = null,
    val openTabOffer: com.alravo.swpos.data.OpenTab? = null,
    val activeTab: com.alravo.swpos.data.OpenTab? = null,
    val showCreateCustomer: Boolean = false,
    val editingCustomerId: Int? = null,
    val newCustomerFirstName: String = "",
    val newCustomerPhone: String = "",
    val newCustomerAddress: String = "",
    val newCustomerError: String? = null,
    val isSavingCustomer: Boolean = false,
    val showReturnLookup: Boolean = false,
    val showReturnReason: Boolean = false,
    val returnSaleIdInput: String = "",
    val returnLookupError: String? = null,
    val returnLookupInProgress: Boolean = false,
    val returnSaleLabel: String? = null,
    val returnReason: String = "",
    val expressBarcodeInput: String = "",
    val selectedExpressLineKey: String? = null,
    val expressQtyBuffer: String = "",
    val expressQtyMode: Boolean = false,
    val cashierUsername: String = "",
    val showExpressCustomerPicker: Boolean = false,
    val showExpressLineEditor: Boolean = false,
    val expressLineDiscountInput: String = "",
    val expressLineDiscountError: String? = null,
    val expressLinePriceInput: String = "",
    val expressLinePriceError: String? = null,
    val expressLineMinPrice: Double? = null,
    val expressLineMaxPrice: Double? = null,
    val lineDiscountKey: String? = null,
    val lineDiscountInput: String = "",
    val lineDiscountError: String? = null,
    val isReady: Boolean = false,
    val needsRegisterOpen: Boolean = false,
    val isOnline: Boolean = false,
    val batteryPercent: Int? = null,
    val batteryCharging: Boolean = false,
    val statusDate: String = "",
    val statusTime: String = "",
) {
    /** Shown cart total as an amount. */
    val cartSubtotal: Double get() = Money.centsToAmount(shownTotalCents)
    /**
     * The totals rendered on screen: the [pricedOffer] figures when an offer has been priced,
     * otherwise the raw [cartTotals] and the summed line discounts.
     */
    val shownSubtotalCents: Long
        get() = pricedOffer?.shelfCents ?: cartTotals.subtotalCents
    // Without a priced offer, the discount comes from cartDiscountCents, summed from the cart
    // lines.
    val shownDiscountCents: Long
        get() = pricedOffer?.discountCents ?: cartDiscountCents
    // Tax falls back to the raw cart totals in the same way as the subtotal.
    val shownTaxCents: Long
        get() = pricedOffer?.taxCents ?: cartTotals.taxCents
    // cartSubtotal converts this value, so it carries the grand total rather than the pre-tax
    // subtotal.
    val shownTotalCents: Long
        get() = pricedOffer?.grandCents ?: cartTotals.totalCents

    // Each line adds its own discount, except lines produced by a cart-discount rule, which add
    // their net instead.
    val cartDiscountCents: Long
        get() = cartItems.sumOf { item ->
            val line = item.lineNetCents
            // Cart-discount lines are counted by negating their net, so a line whose net is -500
            // adds 500 to the discount.
            when (item.ruleLineKind) {
                RuleLineKind.CART_DISCOUNT -> -line
                else -> item.lineDiscountCents
            }
        }

    /** Remaining balance in cents. */
    val remainingCents: Long get() = shownTotalCents - payments.sumOf { Money.toCents(it.amount) }

    // This is not clamped, so it goes negative when recorded payments exceed the cart total.
    val remainingBalance: Double get() = Money.centsToAmount(remainingCents)

    /** Change from recorded cash returns only (excludes live amount-to-pay preview). */
    val changeCents: Long
        get() = payments.sumOf { (Money.toCents(it.tendered) - Money.toCents(it.amount)).coerceAtLeast(0L) }

    /**
     * Balance shown on the checkout screen before confirm.
     *
     * A change preview (amount-to-pay > remaining) is clamped to zero: the surplus is change, not
     * an overpayment.
     */
    val checkoutBalanceCents: Long
        get() = if (cashChangePreviewCents > 0) 0L else remainingCents

    /**
     * Change due: explicit cash returns, plus a live preview when the amount-to-pay exceeds the
     * remaining balance on a cash tender.
     */
    val checkoutReturnCents: Long get() = changeCents + cashChangePreviewCents

    /** Cash over-tender preview in cents, only when it exceeds a positive balance. */
    private val cashChangePreviewCents: Long
        get() {
            // No preview when nothing is left to pay, and this includes a sale that is already
            // overpaid.
            if (remainingCents <= 0L) return 0L
            // Only a cash tender can produce change; any other payment type previews nothing.
            if (!isCashTender(selectedPaymentType)) return 0L
            // The payment field stores raw digits, which are turned into an amount and then into
            // cents before they are compared.
            val tenderedWhole = Money.toCents(rawDigitsToAmount(paymentAmountInput))
            // With 1250 cents remaining and 2000 cents entered, the preview is 750, and
            // checkoutBalanceCents then shows 0; an entry below the remainder gives 0.
            return (tenderedWhole - remainingCents).coerceAtLeast(0L)
        }

    // Formats the stored raw digits for display; the state itself keeps only the digits.
    val formattedPaymentAmount: String get() = formatRawPaymentDigits(paymentAmountInput)

    // The suggested amount for the main payment is the whole remaining balance, which can be
    // negative because it is unclamped.
    val primaryPaymentAmount: Double get() = remainingBalance

    // At least one payment is required, so an empty zero-total cart never counts as paid; an
    // overpaid sale has a negative remainder and also fails this exact check.
    val isPaymentComplete: Boolean
        get() = payments.isNotEmpty() && remainingCents == 0L

    /**
     * True when store accounts are enabled and the entered amount leaves an unpaid remainder
     * that can be put on the customer's account.
     *
     * Off when a return is loaded. Driven in cents so the threshold check is exact.
     */
    val canPutRemainderOnAccount: Boolean
        get() = storeAccountsEnabled &&
            returnSaleLabel == null &&
            remainingCents > 0L &&
            Money.toCents(roundMoney(rawDigitsToAmount(paymentAmountInput))) < remainingCents

    // When hiding is on, out-of-stock items are dropped before any search or category filter, so
    // they never reach the grid.
    fun catalogItems(): List<ItemRow> =
        if (hideOutOfStockItems) allItems.filter { !it.isOutOfStock } else allItems

    // The grid applies filters in order: stock, then search, then category. A non-blank search
    // ignores the category selection completely.
    val gridItems: List<ItemRow>
        get() {
            val items = catalogItems()
            // Surrounding spaces are trimmed, so a query of only whitespace falls through to
            // category browsing.
            val query = searchQuery.trim()
            if (query.isNotBlank()) {
                // This is a case-insensitive substring match on the name, item number or product
                // id, taken across all categories.
                return items.filter {
                    it.name.contains(query, ignoreCase = true) ||
                        it.itemNumber.contains(query, ignoreCase = true) ||
                        it.productId.contains(query, ignoreCase = true)
                }
            }
            // In category layout the deepest entry of categoryPath filters the grid, and an empty
            // path shows nothing until a category is chosen.
            val categoryId = if (posLayoutMode == "category") {
                (categoryPath.lastOrNull() ?: return emptyList()).id
            } else {
                // In other layouts the sentinel -1 becomes null, which means no category filter.
                selectedCategoryId.takeIf { it != -1 }
            }
            // A null category keeps every remaining item; otherwise the category id must match
            // exactly, so items in child categories are not included.
            return items.filter { categoryId == null || it.categoryId == categoryId }
        }
}
