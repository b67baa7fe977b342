/*
 * The point-of-sale view model and its money helpers. PosViewModel holds one PosUiState and ends
 * every sale action in the data classes: the catalog and options come from SQLite and
 * ItemOptionsStore, prices from PriceRuleEngine and TaxCalculator, holds go to LocalHoldRepository
 * and SuspendedHoldSync, sales to LocalSalesRepository (insert, sync, WhatsApp, pager), receipts to
 * ReceiptPrinter and BenefitPay through BenefitCheckoutRepository's device socket. The helpers
 * below it convert between payment digits typed by the user, numeric amounts and display strings,
 * using the currency's decimal count (typed digits are minor units; formatPaymentInput turns an
 * amount back into the digit string that rawDigitsToAmount and formatRawPaymentDigits read), and
 * read optional columns from a Cursor.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alravo.swpos.R
import com.alravo.swpos.benefitpay.BenefitPayTransactionResult
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.data.AppPreferencesStore
import com.alravo.swpos.data.BenefitCheckoutRepository
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.GroupOfferReceipt
import com.alravo.swpos.data.ItemModifierOptionRow
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.ItemVariationRow
import com.alravo.swpos.data.LocalCustomerRepository
import com.alravo.swpos.data.LocalHoldRepository
import com.alravo.swpos.data.LocalSaleRow
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PagerNumberTakenException
import com.alravo.swpos.data.PaymentTypeOptions
import com.alravo.swpos.data.QuickPayItemStore
import com.alravo.swpos.data.RegisterSessionStore
import com.alravo.swpos.data.RestaurantCatalogSync
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.data.SessionStore
import com.alravo.swpos.data.SuspendedHoldSync
import com.alravo.swpos.data.SwposDbHelper
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.VswApi
import com.alravo.swpos.pricing.PriceRule
import com.alravo.swpos.pricing.PriceRuleEngine
import com.alravo.swpos.pricing.PriceRuleStore
import com.alravo.swpos.pricing.PricingContext
import com.alravo.swpos.printer.ReceiptPrinter
import com.alravo.swpos.util.AppErrorLog
import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.util.DialCountry
import com.alravo.swpos.util.LineTaxResult
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.PhoneDigits
import com.alravo.swpos.util.QrCodeGenerator
import com.alravo.swpos.util.TaxCalculator
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket

internal const val CATEGORY_ALL_ID = -1

internal const val PAYMENT_EPSILON = 0.0005

internal const val DEFAULT_PAYMENT_TYPE = "cash"

/**
 * The check ignores case, so any casing of "cash" or "common_cash" counts.
 */
internal fun isCashTender(type: String): Boolean =
    type.equals("cash", ignoreCase = true) ||
        type.equals("Cash", ignoreCase = true) ||
        type.equals("common_cash", ignoreCase = true)

/**
 * Non-digit characters are dropped; the remaining digits are read as minor units
 * of the currency's decimal setting (e.g. "1234" with 2 decimals => 12.34).
 * */
internal fun rawDigitsToAmount(digits: String): Double {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    // No digits, or more digits than fit in a Long, give 0.
    val value = digits.filter { it.isDigit() }.toLongOrNull() ?: 0L
    if (decimals == 0) return value.toDouble()
    return value.toDouble() / 10.0.pow(decimals)
}

internal fun formatRawPaymentDigits(digits: String): String {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    val clean = digits.filter { it.isDigit() }
    if (decimals == 0) return clean.trimStart('0').ifEmpty { "0" }
    // Padding handles input shorter than one whole unit: with 2 decimals, "5" becomes "05", which
    // formats as "0.05".
    val padded = clean.padStart(decimals, '0')
    val intPart = padded.dropLast(decimals).trimStart('0').ifEmpty { "0" }
    val fracPart = padded.takeLast(decimals)
    return "$intPart.$fracPart"
}

/**
 * A missing column, an SQL NULL, or a value of zero or less all give null.
 */
private fun Cursor.positiveInt(column: String): Int? {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return null
    return getInt(idx).takeIf { it > 0 }
}

private fun Cursor.optionalDouble(column: String): Double? {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return null
    return getDouble(idx)
}

/**
 * Missing or NULL text comes back as an empty string, never null.
 */
private fun Cursor.optionalText(column: String): String {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return ""
    return getString(idx).orEmpty()
}

internal fun roundMoney(amount: Double): Double = Money.roundForApi(amount)

internal fun formatPaymentInput(amount: Double): String {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    // For example, 12.34 with 2 decimals gives "1234". Zero or negative amounts give an empty
    // string.
    val minorValue = Math.round(amount * 10.0.pow(decimals))
    return if (minorValue <= 0) "" else minorValue.toString()
}

/**
 * One instance lives on the POS back-stack entry (TablesScreen reaches it there). Members the
 * split pieces use are internal; the screens call the public actions. Cart changes are priced at
 * once on the calling thread so every tap sees the cart the previous one left.
 */
class PosViewModel(application: Application) : AndroidViewModel(application) {

    internal val dbHelper = SwposDbHelper.getInstance(application)
    internal val sessionStore = SessionStore(application)
    internal val apiConfigStore = ApiConfigStore(application)
    private val appPrefs = AppPreferencesStore(application)
    internal val salesRepository = LocalSalesRepository()
    internal val holdRepository = LocalHoldRepository()
    internal val customerRepository = LocalCustomerRepository()
    internal val suspendedHoldSync = SuspendedHoldSync()
    private val benefitCheckout = BenefitCheckoutRepository()
    private val catalogSync by lazy { RestaurantCatalogSync() }

    internal val _uiState = MutableStateFlow(PosUiState())
    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    /** Rules and the category tree the pricing reads; loadRuleBadgeItemIds fills both. */
    internal var priceRules: List<PriceRule> = emptyList()
    internal var categoryParents: Map<Int, Int?> = emptyMap()

    /** Bumped for every BenefitPay request; results of older requests are ignored. */
    @Volatile
    internal var benefitPayGeneration: Long = 0L
    private var benefitSocket: WebSocket? = null
    private var benefitTimeoutJob: Job? = null
    private var receiptCountdownJob: Job? = null
    private var customerSearchJob: Job? = null

    /** Largest quantity each line of a loaded return may give back, by line key. */
    private var returnLimits: Map<String, Int> = emptyMap()

    /** Characters a hardware scanner has typed since its last Enter. */
    private val scanBuffer = StringBuilder()

    /** Cart lines and label of a sale loaded for a return; empty items when nothing can be returned. */
    data class ReturnCartLoad(val items: List<CartItem>, val label: String?, val customerId: Int?)

    init {
        viewModelScope.launch { loadSaleData() }
        viewModelScope.launch {
            if (needsRegisterOpen()) _uiState.update { it.copy(needsRegisterOpen = true) }
        }
    }

    internal fun appString(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    private fun snackbar(resId: Int, vararg args: Any) {
        _uiState.update { it.copy(snackbarMessage = appString(resId, *args)) }
    }

    fun consumeSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }

    fun consumePaidToast() = _uiState.update { it.copy(showPaidSuccessToast = false) }

    // ── Loading ─────────────────────────────────────────────────────────────

    /** Reads the catalog, tenders, employees and settings the sale screen needs. */
    private suspend fun loadSaleData() {
        val loaded = withContext(Dispatchers.IO) {
            CurrencyFormat.refresh(dbHelper.readableDatabase)
            val employees = loadPinEmployeeRows()
            val employeeId = sessionStore.getEmployeeId()
            val current = employeeId?.let { id ->
                employees.firstOrNull { it.id == id }
                    ?: SaleEmployeeRow(id, sessionStore.getEmployeeUsername().orEmpty(), null)
            }
            val badges = loadRuleBadgeItemIds()
            val country = defaultSaleCountry()
            PosUiState(
                allItems = loadCatalogItems(),
                categories = loadCategoryChips(),
                paymentTypeOptions = loadPaymentOptions(),
                pinEmployees = employees,
                currentEmployee = current,
                holdSalesDisabled = isHoldSalesDisabled(current),
                storeAccountsEnabled = isStoreAccountsEnabled(),
                priceRuleItemIds = badges,
                whatsappCountryIso = country.iso,
                whatsappCountryCode = country.dialCode,
            ) to loadPosSettings()
        }
        val (base, settings) = loaded
        val (tax, restaurant, providers) = settings
        _uiState.update {
            it.copy(
                allItems = base.allItems,
                categories = listOf(CategoryChipRow(CATEGORY_ALL_ID, appString(R.string.pos_category_all))) +
                    base.categories,
                topCategories = base.categories.filter { c -> c.parentId == null },
                paymentTypeOptions = base.paymentTypeOptions,
                selectedPaymentType = base.paymentTypeOptions.firstOrNull() ?: DEFAULT_PAYMENT_TYPE,
                pinEmployees = base.pinEmployees,
                currentEmployee = base.currentEmployee,
                cashierUsername = sessionStore.getEmployeeUsername().orEmpty(),
                holdSalesDisabled = base.holdSalesDisabled,
                storeAccountsEnabled = base.storeAccountsEnabled,
                priceRuleItemIds = base.priceRuleItemIds,
                couponsAvailable = priceRules.any { r -> r.isCoupon },
                whatsappCountryIso = base.whatsappCountryIso,
                whatsappCountryCode = base.whatsappCountryCode,
                taxEnabled = tax,
                isRestaurant = restaurant,
                deliveryProviders = providers,
                posLayoutMode = appPrefs.getPosLayoutMode(),
                hideOutOfStockItems = appPrefs.isHideOutOfStockItems(),
                whatsappReceiptEnabled = appPrefs.isWhatsAppReceiptEnabled(),
                changeUserDuringSales = appPrefs.isChangeUserDuringSales(),
                splitPaymentEnabled = appPrefs.isSplitPaymentEnabled(),
                zeroAmountSalesEnabled = appPrefs.isZeroAmountSalesEnabled(),
                isReady = true,
            )
        }
    }

    /** Sellable items, without the discount line item and the quick-pay item. */
    internal fun loadAllItems(): List<ItemRow> {
        val db = dbHelper.readableDatabase
        return db.rawQuery(
            """
            SELECT item_id, name, item_number, product_id, unit_price, category_id, main_image,
                   description, quantity, is_service
            FROM items
            WHERE item_id <> ? AND COALESCE(item_number, '') <> ? COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            """.trimIndent(),
            arrayOf(PriceRuleStore.discountItemId(db).toString(), QuickPayItemStore.ITEM_NUMBER),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        ItemRow(
                            itemId = c.getInt(0),
                            name = c.getString(1).orEmpty(),
                            itemNumber = c.getString(2).orEmpty(),
                            productId = c.getString(3).orEmpty(),
                            unitPrice = c.getDouble(4),
                            categoryId = c.positiveInt("category_id"),
                            mainImage = c.getString(6)?.takeIf { it.isNotBlank() },
                            description = c.optionalText("description"),
                            stockQuantity = c.optionalDouble("quantity"),
                            isService = !c.isNull(9) && c.getInt(9) != 0,
                        ),
                    )
                }
            }
        }
    }

    internal fun loadCatalogCategories(): List<CategoryChipRow> =
        dbHelper.readableDatabase.rawQuery(
            "SELECT id, name, image, color, parent_id FROM categories ORDER BY name COLLATE NOCASE",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(
                        CategoryChipRow(
                            id = c.getInt(0),
                            name = c.getString(1).orEmpty(),
                            image = c.getString(2)?.takeIf { it.isNotBlank() },
                            color = c.getString(3)?.takeIf { it.isNotBlank() },
                            parentId = c.positiveInt("parent_id"),
                        ),
                    )
                }
            }
        }

    internal fun loadPaymentTypeOptions(): List<String> = PaymentTypeOptions.load(dbHelper.readableDatabase)

    /** Employees who can sign in with a PIN, the ones a sale can be switched to. */
    internal fun loadPinEmployees(): List<SaleEmployeeRow> =
        dbHelper.readableDatabase.rawQuery(
            "SELECT id, username, image FROM employees WHERE COALESCE(pin, '') <> '' ORDER BY username COLLATE NOCASE",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(SaleEmployeeRow(c.getInt(0), c.getString(1).orEmpty(), c.getString(2)?.takeIf { it.isNotBlank() }))
                }
            }
        }

    /** Active delivery providers of the restaurant, offered as tenders at checkout. */
    internal fun loadDeliveryProviders(db: SQLiteDatabase): List<DeliveryProviderOption> =
        db.rawQuery("SELECT name, image FROM delivery_providers WHERE status = 1 ORDER BY name COLLATE NOCASE", null)
            .use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val name = c.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                        add(DeliveryProviderOption(name, c.getString(1)?.takeIf { it.isNotBlank() }))
                    }
                }
            }

    internal fun loadStoreAccountsEnabled(db: SQLiteDatabase): Boolean =
        db.rawQuery("SELECT customers_store_accounts FROM settings WHERE id = 1", null)
            .use { c -> c.moveToFirst() && !c.isNull(0) && c.getInt(0) != 0 }

    /** The shop's country from settings.currency_country, Bahrain when unset. */
    internal fun loadDefaultCountry(): DialCountry {
        val iso = dbHelper.readableDatabase.rawQuery("SELECT currency_country FROM settings WHERE id = 1", null)
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
        return PhoneDigits.countryForIso(iso ?: PhoneDigits.DEFAULT_COUNTRY_ISO)
    }

    internal suspend fun shouldOpenRegister(): Boolean = withContext(Dispatchers.IO) {
        RegisterSessionStore.needsOpenScreen(getApplication(), sessionStore.getRegisterId())
    }

    /** Items some usable item-level rule would touch, with the given coupons counted as entered. */
    internal fun computeRuleBadgeItemIds(couponRuleIds: Set<Int>): Set<Int> {
        val db = dbHelper.readableDatabase
        val ctx = pricingContext(db, _uiState.value.selectedCustomer, couponRuleIds, false, emptyList())
        return PriceRuleEngine.itemsWithOffers(PriceRuleStore.loadItemInfo(db).values, ctx)
    }

    // ── Catalog ─────────────────────────────────────────────────────────────

    fun onSearchQueryChange(query: String) = _uiState.update { it.copy(searchQuery = query) }

    /** Items layout chip bar; null or CATEGORY_ALL_ID shows every item. */
    fun selectCategory(categoryId: Int?) =
        _uiState.update { it.copy(selectedCategoryId = categoryId ?: CATEGORY_ALL_ID) }

    /** Category layout: opens a folder, showing its subfolders and its own items. */
    fun openCategory(category: CategoryChipRow) = _uiState.update { s ->
        val children = s.categories.filter { it.parentId == category.id }
        s.copy(
            categoryPath = s.categoryPath + category,
            currentSubCategories = children,
            drillLevel = if (children.isEmpty()) CategoryDrillLevel.ITEMS else CategoryDrillLevel.SUB,
            selectedTopCategory = s.categoryPath.firstOrNull() ?: category,
            selectedSubCategory = category.takeIf { s.categoryPath.isNotEmpty() },
        )
    }

    /** Category layout: one folder up; at the top the path is empty again. */
    fun categoryBack() = _uiState.update { s ->
        val path = s.categoryPath.dropLast(1)
        val parent = path.lastOrNull()
        s.copy(
            categoryPath = path,
            currentSubCategories = if (parent == null) emptyList() else s.categories.filter { it.parentId == parent.id },
            drillLevel = if (parent == null) CategoryDrillLevel.TOP else CategoryDrillLevel.SUB,
            selectedTopCategory = path.firstOrNull(),
            selectedSubCategory = path.getOrNull(1),
        )
    }

    /** Adds an item, first asking for its variation and modifiers when it has any. */
    fun addToCart(item: ItemRow) {
        if (_uiState.value.currentStep != PosStep.CART || _uiState.value.returnSaleLabel != null) return
        viewModelScope.launch {
            val (variations, modifiers) = withContext(Dispatchers.IO) {
                loadItemVariations(item) to loadItemModifierGroups(item)
            }
            if (variations.isEmpty() && modifiers.isEmpty()) {
                addLine(item, null, emptyList())
            } else {
                _uiState.update { it.copy(optionPicker = ItemOptionPickerState(item, variations, modifiers)) }
            }
        }
    }

    /**
     * Adds the item whose item number or product id is [code], or the variation with that item
     * number; an unknown code is reported. Returns whether something was found.
     */
    fun addByBarcode(code: String): Boolean {
        val key = code.trim()
        if (key.isEmpty()) return false
        val items = _uiState.value.allItems
        val item = items.firstOrNull { it.itemNumber.equals(key, true) || it.productId.equals(key, true) }
        if (item != null) {
            addToCart(item)
            return true
        }
        val variation = dbHelper.readableDatabase.rawQuery(
            "SELECT item_id, variation_id FROM item_variations WHERE item_number = ? COLLATE NOCASE LIMIT 1",
            arrayOf(key),
        ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getInt(1) else null }
        val owner = variation?.let { (itemId, _) -> items.firstOrNull { it.itemId == itemId } }
        if (variation == null || owner == null) {
            snackbar(R.string.pos_express_item_not_found)
            return false
        }
        if (_uiState.value.currentStep != PosStep.CART || _uiState.value.returnSaleLabel != null) return true
        viewModelScope.launch {
            val (variations, modifiers) = withContext(Dispatchers.IO) {
                loadItemVariations(owner) to loadItemModifierGroups(owner)
            }
            val picked = variations.firstOrNull { it.variationId == variation.second }
            if (modifiers.isEmpty()) {
                addLine(owner, picked, emptyList())
            } else {
                _uiState.update {
                    it.copy(optionPicker = ItemOptionPickerState(owner, variations, modifiers, picked?.variationId))
                }
            }
        }
        return true
    }

    /**
     * A hardware scanner types its code as key presses ending in Enter. Printable keys are
     * collected, Enter adds the collected code. Only key-up events are consumed here.
     */
    fun onHardwareScanKey(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) {
            return event.keyCode == KeyEvent.KEYCODE_ENTER || event.unicodeChar > 0
        }
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            val code = scanBuffer.toString()
            scanBuffer.clear()
            if (code.isNotBlank() && addByBarcode(code)) _uiState.update { it.copy(expressBarcodeInput = "") }
            return code.isNotBlank()
        }
        val ch = event.unicodeChar
        if (ch <= 0 || Character.isISOControl(ch)) return false
        scanBuffer.appendCodePoint(ch)
        // The barcode field of the mobile and express layouts shows the code as it is typed.
        _uiState.update { it.copy(expressBarcodeInput = scanBuffer.toString()) }
        return true
    }

    // ── Option picker ───────────────────────────────────────────────────────

    fun selectOptionVariation(variationId: Int) =
        _uiState.update { s -> s.copy(optionPicker = s.optionPicker?.copy(selectedVariationId = variationId)) }

    fun toggleOptionModifier(optionId: Int) = _uiState.update { s ->
        val picker = s.optionPicker ?: return@update s
        val ids = if (optionId in picker.selectedModifierIds) {
            picker.selectedModifierIds - optionId
        } else {
            picker.selectedModifierIds + optionId
        }
        s.copy(optionPicker = picker.copy(selectedModifierIds = ids))
    }

    fun confirmOptionPicker() {
        val picker = _uiState.value.optionPicker ?: return
        if (!picker.canConfirm) return
        val variation = picker.variations.firstOrNull { it.variationId == picker.selectedVariationId }
        val options = picker.modifiers.flatMap { it.options }.filter { it.id in picker.selectedModifierIds }
        _uiState.update { it.copy(optionPicker = null) }
        addLine(picker.item, variation, options)
    }

    fun dismissOptionPicker() = _uiState.update { it.copy(optionPicker = null) }

    /** One unit of the item as a cashier line, merged into an equal line when there is one. */
    private fun addLine(item: ItemRow, variation: ItemVariationRow?, options: List<ItemModifierOptionRow>) {
        val line = CartItem(
            itemId = item.itemId,
            name = item.name,
            itemNumber = variation?.itemNumber?.takeIf { it.isNotBlank() } ?: item.itemNumber,
            unitPrice = (variation?.unitPrice ?: item.unitPrice) + options.sumOf { it.unitPrice },
            variationId = variation?.variationId,
            variationName = variation?.name,
            modifierItemIds = options.map { it.id }.sorted(),
            modifierSummary = options.joinToString(", ") { it.name },
            description = item.description,
            imageUrl = variation?.image ?: item.mainImage,
        )
        updateCart { lines ->
            val existing = lines.firstOrNull { it.lineKey == line.lineKey }
            if (existing == null) {
                lines + line
            } else {
                lines.map { if (it === existing) it.withCashierQuantity(it.cashierQty() + 1) else it }
            }
        }
    }

    // ── Cart lines ──────────────────────────────────────────────────────────

    /** The lines the cashier entered, at the quantities entered; rule lines are left out. */
    private fun cashierLines(cart: List<CartItem>): List<CartItem> =
        cart.filter { it.ruleLineKind == RuleLineKind.NONE }
            .map { if (it.quantity < 0) it else it.withCashierQuantity(it.cashierQty()) }

    /** Applies [transform] to the cashier lines and prices the result. */
    private fun updateCart(transform: (List<CartItem>) -> List<CartItem>) {
        val state = _uiState.value
        val lines = transform(cashierLines(state.cartItems))
        _uiState.value = priced(if (state.returnSaleLabel == null) merged(lines) else lines, state)
    }

    /** Lines that became equal (same item, variation and modifiers) are joined into one. */
    private fun merged(lines: List<CartItem>): List<CartItem> {
        val byKey = LinkedHashMap<String, CartItem>()
        for (line in lines) {
            val prev = byKey[line.lineKey]
            byKey[line.lineKey] = prev?.withCashierQuantity(prev.cashierQty() + line.cashierQty()) ?: line
        }
        return byKey.values.toList()
    }

    fun incrementQuantity(lineKey: String) = changeQuantity(lineKey, +1)

    fun decrementQuantity(lineKey: String) = changeQuantity(lineKey, -1)

    /**
     * Sale lines move by [delta] and are removed at zero. A return line counts units given back:
     * it stays between one and what the sale sold.
     */
    private fun changeQuantity(lineKey: String, delta: Int) = updateCart { lines ->
        lines.mapNotNull { line ->
            when {
                line.lineKey != lineKey -> line
                line.quantity < 0 -> {
                    val back = (-line.quantity + delta).coerceIn(1, returnLimits[lineKey] ?: -line.quantity)
                    line.copy(quantity = -back)
                }
                line.cashierQty() + delta <= 0 -> null
                else -> line.withCashierQuantity(line.cashierQty() + delta).withClampedDiscount()
            }
        }
    }

    /** Mobile layout: one unit less of the first line of this item. */
    fun decrementCartItem(itemId: Int) {
        val line = _uiState.value.cartItems.firstOrNull { it.itemId == itemId && it.ruleLineKind == RuleLineKind.NONE } ?: return
        decrementQuantity(line.lineKey)
    }

    fun removeFromCart(lineKey: String) = updateCart { lines -> lines.filterNot { it.lineKey == lineKey } }

    /** Tax and total of one line as TaxCalculator works them out. */
    fun lineTaxFor(item: CartItem): LineTaxResult =
        TaxCalculator.calculateLine(
            dbHelper.readableDatabase, item.itemId, item.unitPrice, item.quantity,
            sessionStore.getLocationId(), _uiState.value.taxEnabled, Money.centsToAmount(item.lineDiscountCents),
        )

    fun openLineDiscount(lineKey: String) = _uiState.update { s ->
        val line = s.cartItems.firstOrNull { it.lineKey == lineKey && it.ruleLineKind == RuleLineKind.NONE }
            ?: return@update s
        s.copy(
            lineDiscountKey = lineKey,
            lineDiscountInput = if (line.discountAmount > 0) formatPaymentInput(line.discountAmount) else "",
            lineDiscountError = null,
        )
    }

    fun onLineDiscountInputChange(value: String) =
        _uiState.update { it.copy(lineDiscountInput = value.filter(Char::isDigit).take(9), lineDiscountError = null) }

    /** A line discount may not exceed the line's gross amount. */
    fun applyLineDiscount() {
        val s = _uiState.value
        val key = s.lineDiscountKey ?: return
        val line = s.cartItems.firstOrNull { it.lineKey == key } ?: return dismissLineDiscount()
        val amount = roundMoney(rawDigitsToAmount(s.lineDiscountInput))
        if (Money.toCents(amount) > line.lineGrossCents) {
            _uiState.update { it.copy(lineDiscountError = appString(R.string.pos_express_discount_exceeds)) }
            return
        }
        _uiState.update { it.copy(lineDiscountKey = null, lineDiscountInput = "", lineDiscountError = null) }
        updateCart { lines -> lines.map { if (it.lineKey == key) it.copy(discountAmount = amount) else it } }
    }

    fun dismissLineDiscount() =
        _uiState.update { it.copy(lineDiscountKey = null, lineDiscountInput = "", lineDiscountError = null) }

    /** Opens the line editor: variation, modifiers, quantity, discount and price within the item's limits. */
    fun openSeamlessLineEditor(lineKey: String) {
        val line = _uiState.value.cartItems.firstOrNull { it.lineKey == lineKey && it.ruleLineKind == RuleLineKind.NONE }
            ?: return
        viewModelScope.launch {
            val (limits, options) = withContext(Dispatchers.IO) {
                LineEditorLimitsLoader(this@PosViewModel, line).load() to
                    (LineEditorVariationsLoader(this@PosViewModel, line).load() to LineEditorModifiersLoader(this@PosViewModel, line).load())
            }
            _uiState.update {
                it.copy(
                    seamlessLineEditor = SeamlessLineEditorState(
                        lineKey = lineKey,
                        itemName = line.name,
                        variations = options.first,
                        modifiers = options.second,
                        selectedVariationId = line.variationId,
                        selectedModifierIds = line.modifierItemIds.toSet(),
                        quantity = line.cashierQty(),
                        discountInput = if (line.discountAmount > 0) formatPaymentInput(line.discountAmount) else "",
                        priceInput = formatPaymentInput(line.unitPrice),
                        minEditPrice = limits.min,
                        maxEditPrice = limits.max,
                    ),
                )
            }
        }
    }

    fun onLineEditorVariation(variationId: Int) = editLine { it.copy(selectedVariationId = variationId) }

    fun onLineEditorModifier(optionId: Int) = editLine {
        it.copy(selectedModifierIds = if (optionId in it.selectedModifierIds) it.selectedModifierIds - optionId else it.selectedModifierIds + optionId)
    }

    fun onLineEditorQuantity(delta: Int) = editLine { it.copy(quantity = (it.quantity + delta).coerceAtLeast(1)) }

    fun onLineEditorDiscount(value: String) =
        editLine { it.copy(discountInput = value.filter(Char::isDigit).take(9), discountError = null) }

    fun onLineEditorPrice(value: String) =
        editLine { it.copy(priceInput = value.filter(Char::isDigit).take(9), priceError = null, priceTouched = true) }

    private fun editLine(change: (SeamlessLineEditorState) -> SeamlessLineEditorState) =
        _uiState.update { s -> s.copy(seamlessLineEditor = s.seamlessLineEditor?.let(change)) }

    fun dismissLineEditor() = _uiState.update { it.copy(seamlessLineEditor = null) }

    /**
     * Saves the edited line. A touched price must lie within the item's min/max edit price; the
     * discount may not exceed the new gross. A new variation or modifier set replaces the line.
     */
    fun saveLineEditor() {
        val editor = _uiState.value.seamlessLineEditor ?: return
        if (!editor.canSave) return
        val line = _uiState.value.cartItems.firstOrNull { it.lineKey == editor.lineKey } ?: return dismissLineEditor()
        val variation = editor.variations.firstOrNull { it.variationId == editor.selectedVariationId }
        val allOptions = editor.modifiers.flatMap { it.options }
        val options = allOptions.filter { it.id in editor.selectedModifierIds }
        val optionsChanged = variation?.variationId != line.variationId || options.map { it.id }.sorted() != line.modifierItemIds.sorted()
        val oldOptionsPrice = allOptions.filter { it.id in line.modifierItemIds }.sumOf { it.unitPrice }
        val basePrice = (variation?.unitPrice ?: (line.unitPrice - oldOptionsPrice)) + if (optionsChanged) options.sumOf { it.unitPrice } else 0.0
        val price = if (editor.priceTouched) roundMoney(rawDigitsToAmount(editor.priceInput)) else if (optionsChanged) basePrice else line.unitPrice
        if (editor.priceTouched) {
            val error = linePriceError(price, editor.minEditPrice, editor.maxEditPrice)
            if (error != null) return editLine { it.copy(priceError = error) }
        }
        val discount = roundMoney(rawDigitsToAmount(editor.discountInput))
        lineDiscountError(discount, price, editor.quantity)?.let { error -> return editLine { it.copy(discountError = error) } }
        val edited = line.copy(
            unitPrice = price,
            variationId = variation?.variationId ?: line.variationId,
            variationName = variation?.name ?: line.variationName,
            itemNumber = variation?.itemNumber?.takeIf { it.isNotBlank() } ?: line.itemNumber,
            modifierItemIds = if (optionsChanged) options.map { it.id }.sorted() else line.modifierItemIds,
            modifierSummary = if (optionsChanged) options.joinToString(", ") { it.name } else line.modifierSummary,
            discountAmount = discount,
        ).withCashierQuantity(editor.quantity)
        _uiState.update { it.copy(seamlessLineEditor = null) }
        updateCart { lines -> lines.map { if (it.lineKey == editor.lineKey) edited else it } }
    }

    /** Why a line's new [price] is refused: below or above the item's edit limits; null when it is within. */
    private fun linePriceError(price: Double, min: Double?, max: Double?): String? = when {
        min != null && price < min - PAYMENT_EPSILON -> appString(R.string.pos_line_price_below, Money.centsToDisplay(Money.toCents(min)))
        max != null && price > max + PAYMENT_EPSILON -> appString(R.string.pos_line_price_above, Money.centsToDisplay(Money.toCents(max)))
        else -> null
    }

    /** A line's discount may not exceed its new gross, [price] times [quantity]. */
    private fun lineDiscountError(discount: Double, price: Double, quantity: Int): String? =
        if (Money.toCents(discount) > Money.toCents(price) * quantity) appString(R.string.pos_express_discount_exceeds) else null

    // ── Pricing ─────────────────────────────────────────────────────────────

    internal fun pricingContext(
        db: SQLiteDatabase,
        customer: CustomerRow?,
        couponRuleIds: Set<Int>,
        fixedOfferApplied: Boolean,
        lines: List<CartItem>,
    ): PricingContext {
        val locationId = sessionStore.getLocationId()
        return PricingContext(
            rules = priceRules,
            itemInfo = PriceRuleStore.loadItemInfo(db, lines.map { it.itemId }.distinct()),
            categoryParent = categoryParents.mapNotNull { (child, parent) -> parent?.let { child to it } }.toMap(),
            customerGroupId = customer?.groupId,
            couponRuleIds = couponRuleIds,
            locationId = locationId,
            today = PriceRuleStore.today(),
            now = PriceRuleStore.now(),
            dayOfWeek = PriceRuleStore.dayOfWeek(),
            fixedOfferApplied = fixedOfferApplied,
            fixedOfferUses = { ruleId, limit ->
                customer?.personId?.let { PriceRuleStore.countFixedOfferUses(db, ruleId, it, limit) } ?: 0
            },
            discountItemId = PriceRuleStore.discountItemId(db),
            taxCalc = { TaxCalculator.calculateCart(db, it, locationId) },
        )
    }

    /**
     * Prices [lines] for [base]: rule lines, cart discounts and the customer's group offer from
     * PriceRuleEngine (not for returns, which keep the sold prices), totals from TaxCalculator and
     * the first add-more hint as the rule prompt.
     */
    private fun priced(lines: List<CartItem>, base: PosUiState): PosUiState {
        val db = dbHelper.readableDatabase
        val locationId = sessionStore.getLocationId()
        if (base.returnSaleLabel != null) {
            return base.copy(
                cartItems = lines,
                cartTotals = TaxCalculator.calculateCart(db, lines, locationId),
                cartDiscounts = emptyList(),
                pricedOffer = null,
                rulePrompt = null,
            )
        }
        val ctx = pricingContext(db, base.selectedCustomer, base.appliedCoupons.map { it.ruleId }.toSet(), base.groupOfferApplied, lines)
        val result = PriceRuleEngine.price(lines, ctx)
        val applied = result.fixedOfferApplied && base.groupOfferApplied
        val prompt = result.items
            .firstOrNull { it.ruleLineKind == RuleLineKind.NONE && it.ruleHintQty > 0 }
            ?.let { RulePrompt(it.lineKey, it.ruleHintQty, it.ruleName) }
            ?.takeIf { rulePromptKey(it) != base.dismissedRulePromptKey }
        return base.copy(
            cartItems = result.items,
            cartDiscounts = result.cartDiscounts,
            groupOffer = result.fixedOffer,
            groupOfferApplied = applied,
            pricedOffer = if (applied) offerTotals(db, result.items, locationId) else null,
            cartTotals = TaxCalculator.calculateCart(db, result.items, locationId),
            rulePrompt = prompt,
        )
    }

    /** Shelf, discount, tax and grand total of a group-offer cart, as the receipt prints them. */
    private fun offerTotals(db: SQLiteDatabase, items: List<CartItem>, locationId: Int?): GroupOfferReceipt.Totals {
        val products = items.filter { it.ruleLineKind != RuleLineKind.CART_DISCOUNT }
        val taxEnabled = TaxCalculator.isEnabled(db)
        val shares = products.map { line ->
            val c = TaxCalculator.calculateLine(
                db, line.itemId, line.unitPrice, line.quantity, locationId, taxEnabled, Money.centsToAmount(line.lineDiscountCents),
            )
            c.totalCents to c.percent
        }
        val shelf = products.sumOf { Money.toCents(it.unitPrice) * it.quantity }
        return GroupOfferReceipt.fromGrand(shelf, TaxCalculator.calculateCart(db, items, locationId).totalCents, shares)
    }

    private fun rulePromptKey(prompt: RulePrompt) = "${prompt.lineKey}:${prompt.addQty}"

    /** Adds the units the rule asks for to the prompted line. */
    fun acceptRulePrompt() {
        val prompt = _uiState.value.rulePrompt ?: return
        changeQuantity(prompt.lineKey, prompt.addQty)
    }

    fun dismissRulePrompt() = _uiState.update { s ->
        val prompt = s.rulePrompt ?: return@update s
        s.copy(rulePrompt = null, dismissedRulePromptKey = rulePromptKey(prompt))
    }

    fun onCouponInputChange(value: String) = _uiState.update { it.copy(couponInput = value, couponError = null) }

    /** A coupon applies when an active coupon rule carries the entered code; any other code is refused. */
    fun applyCoupon() {
        val code = _uiState.value.couponInput.trim()
        val rule = priceRules.firstOrNull { it.isCoupon && it.couponCode?.trim().equals(code, ignoreCase = true) }
        val usable = rule != null && code.isNotEmpty() &&
            PriceRuleEngine.isUsable(rule, pricingContext(dbHelper.readableDatabase, null, setOf(rule.id), false, emptyList()))
        if (rule == null || !usable || _uiState.value.appliedCoupons.any { it.ruleId == rule.id }) {
            _uiState.update { it.copy(couponError = appString(R.string.pos_coupon_invalid)) }
            return
        }
        _uiState.update {
            it.copy(appliedCoupons = it.appliedCoupons + AppliedCoupon(rule.id, code, rule.name), couponInput = "", couponError = null)
        }
        refreshCouponBadges()
        updateCart { it }
    }

    fun removeCoupon(ruleId: Int) {
        _uiState.update { s -> s.copy(appliedCoupons = s.appliedCoupons.filterNot { it.ruleId == ruleId }) }
        refreshCouponBadges()
        updateCart { it }
    }

    private fun refreshCouponBadges() {
        val ids = _uiState.value.appliedCoupons.map { it.ruleId }.toSet()
        viewModelScope.launch {
            val badges = withContext(Dispatchers.IO) { RuleBadgeIdsLoader(this@PosViewModel, ids).load() }
            _uiState.update { it.copy(priceRuleItemIds = badges) }
        }
    }

    fun applyGroupOffer() {
        if (_uiState.value.groupOffer == null) return
        _uiState.update { it.copy(groupOfferApplied = true) }
        updateCart { it }
    }

    fun removeGroupOffer() {
        _uiState.update { it.copy(groupOfferApplied = false) }
        updateCart { it }
    }

    // ── Customer ────────────────────────────────────────────────────────────

    fun onCustomerSearchQueryChange(query: String) {
        _uiState.update { it.copy(customerSearchQuery = query) }
        customerSearchJob?.cancel()
        customerSearchJob = viewModelScope.launch { applyCustomerSearch(query, trackMissingNumber = true, limit = CUSTOMER_SEARCH_LIMIT) }
    }

    /** Customers whose name or phone contains [query]. */
    internal fun searchCustomers(query: String, limit: Int): List<CustomerRow> {
        val pattern = "%${escapeLike(query)}%"
        val digits = PhoneDigits.digitsOnly(query)
        val digitPattern = if (digits.length >= 3) "%$digits%" else pattern
        return queryCustomers(
            "WHERE first_name LIKE ? ESCAPE '\\' OR full_name LIKE ? ESCAPE '\\' OR phone_number LIKE ? ESCAPE '\\' OR phone_number LIKE ?",
            arrayOf(pattern, pattern, pattern, digitPattern),
            limit,
        )
    }

    /** True for a phone-like query that no stored customer's number contains. */
    internal fun isUnknownPhoneQuery(query: String): Boolean {
        val digits = PhoneDigits.digitsOnly(query)
        if (digits.length < 6 || query.any { it.isLetter() }) return false
        return queryCustomers("WHERE phone_number LIKE ?", arrayOf("%$digits%"), 1).isEmpty()
    }

    internal fun loadCustomerById(personId: Int): CustomerRow? =
        queryCustomers("WHERE person_id = ?", arrayOf(personId.toString()), 1).firstOrNull()

    /** The newest customer with this first name and phone, for a row whose id changed on sync. */
    internal fun findCustomerByName(firstName: String, phone: String): CustomerRow? =
        queryCustomers(
            "WHERE first_name = ? AND COALESCE(phone_number, '') = ?",
            arrayOf(firstName, phone),
            1,
            order = "person_id DESC",
        ).firstOrNull()

    private fun queryCustomers(where: String, args: Array<String>, limit: Int, order: String = "full_name COLLATE NOCASE"): List<CustomerRow> =
        dbHelper.readableDatabase.rawQuery(
            """
            SELECT person_id, first_name, full_name, phone_number, address_1, balance, points,
                   group_id, group_name, credit_limit
            FROM customers
            $where
            ORDER BY $order
            LIMIT $limit
            """.trimIndent(),
            args,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val first = c.optionalText("first_name")
                    add(
                        CustomerRow(
                            personId = c.getInt(0),
                            fullName = c.optionalText("full_name").ifBlank { first },
                            phoneNumber = c.optionalText("phone_number"),
                            firstName = first,
                            address1 = c.optionalText("address_1"),
                            balance = c.optionalDouble("balance") ?: 0.0,
                            creditLimit = c.optionalDouble("credit_limit"),
                            points = c.getInt(6),
                            groupId = c.positiveInt("group_id"),
                            groupName = c.optionalText("group_name"),
                        ),
                    )
                }
            }
        }

    private fun escapeLike(raw: String): String =
        raw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /** Attaches a customer; their group offer, if any, is offered, not applied. */
    fun selectCustomer(customer: CustomerRow) {
        _uiState.update {
            it.copy(
                selectedCustomer = customer,
                customerSearchQuery = "",
                customerSearchResults = emptyList(),
                seamlessCustomerNumberMissing = false,
                groupOfferApplied = false,
            )
        }
        updateCart { it }
    }

    fun removeCustomer() {
        _uiState.update { it.copy(selectedCustomer = null, groupOfferApplied = false) }
        updateCart { it }
    }

    /** New customer form, its phone prefilled from an unknown number typed in the search. */
    fun openCreateCustomer() = _uiState.update { s ->
        s.copy(
            showCreateCustomer = true,
            editingCustomerId = null,
            newCustomerFirstName = "",
            newCustomerPhone = if (s.seamlessCustomerNumberMissing) PhoneDigits.digitsOnly(s.customerSearchQuery) else "",
            newCustomerAddress = "",
            newCustomerError = null,
        )
    }

    /** Edit form for the attached customer, filled from the stored row. */
    fun openEditCustomer() {
        val selected = _uiState.value.selectedCustomer ?: return
        viewModelScope.launch {
            val row = withContext(Dispatchers.IO) { LoadEditedCustomer(this@PosViewModel, selected)() }
            _uiState.update {
                it.copy(
                    showCreateCustomer = true,
                    editingCustomerId = row.personId,
                    newCustomerFirstName = row.firstName.ifBlank { row.fullName },
                    newCustomerPhone = row.phoneNumber,
                    newCustomerAddress = row.address1,
                    newCustomerError = null,
                )
            }
        }
    }

    fun onNewCustomerFirstNameChange(value: String) = _uiState.update { it.copy(newCustomerFirstName = value, newCustomerError = null) }

    fun onNewCustomerPhoneChange(value: String) = _uiState.update { it.copy(newCustomerPhone = value, newCustomerError = null) }

    fun onNewCustomerAddressChange(value: String) = _uiState.update { it.copy(newCustomerAddress = value) }

    fun dismissCreateCustomer() = _uiState.update { it.copy(showCreateCustomer = false, editingCustomerId = null, newCustomerError = null) }

    /** Saves the form locally (and to the server when online) and attaches the saved customer. */
    fun saveNewCustomer() {
        val s = _uiState.value
        val firstName = s.newCustomerFirstName.trim()
        if (firstName.isEmpty()) {
            _uiState.update { it.copy(newCustomerError = appString(R.string.customer_first_name_required)) }
            return
        }
        _uiState.update { it.copy(isSavingCustomer = true, newCustomerError = null) }
        viewModelScope.launch {
            val saved = runCatching {
                withContext(Dispatchers.IO) {
                    SaveNewCustomerLoader(this@PosViewModel, s.editingCustomerId, firstName, s.newCustomerPhone.trim(), s.newCustomerAddress.trim()).load()
                }
            }
            val row = saved.getOrNull()
            if (row == null) {
                _uiState.update {
                    it.copy(isSavingCustomer = false, newCustomerError = saved.exceptionOrNull()?.message ?: appString(R.string.customer_sync_failed))
                }
                return@launch
            }
            _uiState.update { it.copy(isSavingCustomer = false, showCreateCustomer = false, editingCustomerId = null) }
            selectCustomer(row)
        }
    }

    // ── Sale employee ───────────────────────────────────────────────────────

    /** Switches who the sale is rung up for; their hold permission follows. */
    fun selectSaleEmployee(employee: SaleEmployeeRow) {
        _uiState.update { it.copy(currentEmployee = employee) }
        viewModelScope.launch {
            val disabled = withContext(Dispatchers.IO) { switchSaleEmployeeDisabled(this@PosViewModel, employee) }
            _uiState.update { it.copy(holdSalesDisabled = disabled) }
        }
    }

    // ── Restaurant ──────────────────────────────────────────────────────────

    /** Sets the table; when it has an open tab, asks whether to add to it. */
    fun selectTable(uuid: String, name: String) {
        _uiState.update { it.copy(selectedTableUuid = uuid, selectedTableName = name, activeTab = null, openTabOffer = null) }
        viewModelScope.launch {
            val tab = findOpenTabForTable(uuid)
            _uiState.update { if (it.selectedTableUuid == uuid) it.copy(openTabOffer = tab) else it }
        }
    }

    fun clearSelectedTable() =
        _uiState.update { it.copy(selectedTableUuid = null, selectedTableName = null, activeTab = null, openTabOffer = null) }

    /** This sale becomes the next round of the table's open tab. */
    fun addToOpenTab() = _uiState.update { it.copy(activeTab = it.openTabOffer, openTabOffer = null) }

    fun startNewTab() = _uiState.update { it.copy(activeTab = null, openTabOffer = null) }

    /** Gives a new 4-digit pager number to the sale, trying another number when one is taken. */
    internal suspend fun registerSalePager(localId: Long, pauseAutoReturn: Boolean) {
        if (pauseAutoReturn) receiptCountdownJob?.cancel()
        _uiState.update { it.copy(pagerStatus = PagerUiStatus.Sending, pagerNumber = null, receiptReturnSecondsRemaining = null) }
        val token = UUID.randomUUID().toString()
        val number = withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase
            repeat(PAGER_ATTEMPTS) {
                try {
                    val n = catalogSync.registerPager(db, String.format(Locale.US, "%04d", Random.nextInt(1, 10000)), token)
                    salesRepository.savePager(db, localId, n, token)
                    return@withContext n
                } catch (_: PagerNumberTakenException) {
                } catch (e: Exception) {
                    AppErrorLog.app("Pager for sale #$localId failed", e.message)
                    return@withContext null
                }
            }
            null
        }
        _uiState.update {
            it.copy(pagerNumber = number, pagerStatus = if (number != null) PagerUiStatus.Ready else PagerUiStatus.Failed)
        }
    }

    // ── Payment ─────────────────────────────────────────────────────────────

    /**
     * Moves to checkout. An empty cart cannot be paid; a return asks its reason first; a zero
     * total needs zero-amount sales switched on.
     */
    fun proceedToPayment() {
        val s = _uiState.value
        if (s.returnSaleLabel != null) {
            if (s.cartItems.none { it.quantity < 0 }) return snackbar(R.string.pos_return_needs_lines)
            _uiState.update { it.copy(showReturnReason = true) }
            return
        }
        if (s.cartItems.isEmpty()) return snackbar(R.string.pos_snackbar_cart_empty)
        if (s.cartTotals.totalCents <= 0L && !s.zeroAmountSalesEnabled) return snackbar(R.string.pos_error_valid_amount)
        openPayment()
    }

    private fun openPayment() = _uiState.update { s ->
        s.copy(
            currentStep = PosStep.PAYMENT,
            payments = emptyList(),
            paymentAmountInput = formatPaymentInput(kotlin.math.abs(Money.centsToAmount(s.remainingCents))),
            selectedPaymentType = s.paymentTypeOptions.firstOrNull() ?: DEFAULT_PAYMENT_TYPE,
            selectedDeliveryProvider = null,
            paymentError = null,
            benefitPayState = BenefitPayState.IDLE,
        )
    }

    fun backToCart() {
        cancelBenefitPay()
        _uiState.update { it.copy(currentStep = PosStep.CART, payments = emptyList(), paymentError = null) }
    }

    /** Picks a tender; a delivery provider is picked as its own tender. */
    fun selectPaymentType(type: String) = _uiState.update { s ->
        s.copy(
            selectedPaymentType = type,
            selectedDeliveryProvider = type.takeIf { t -> s.deliveryProviders.any { it.name == t } },
            paymentError = null,
        )
    }

    fun onPaymentDigit(digit: Char) = _uiState.update {
        if (!digit.isDigit() || it.paymentAmountInput.length >= MAX_PAYMENT_DIGITS) it
        else it.copy(paymentAmountInput = (it.paymentAmountInput + digit).trimStart('0'), paymentError = null)
    }

    fun onPaymentBackspace() = _uiState.update { it.copy(paymentAmountInput = it.paymentAmountInput.dropLast(1), paymentError = null) }

    fun onPaymentClear() = _uiState.update { it.copy(paymentAmountInput = "", paymentError = null) }

    /** Puts the remaining balance in the amount field. */
    fun setExactAmount() = _uiState.update {
        it.copy(paymentAmountInput = formatPaymentInput(Money.centsToAmount(it.remainingCents)), paymentError = null)
    }

    fun removePayment(index: Int) = _uiState.update { s ->
        val payments = s.payments.filterIndexed { i, _ -> i != index }
        s.copy(payments = payments, paymentError = null, paymentAmountInput = formatPaymentInput(Money.centsToAmount(s.copy(payments = payments).remainingCents)))
    }

    /** Records the entered amount as one payment line (split payment) and stays on checkout. */
    fun addPayment() {
        if (recordPayment(settle = false) && _uiState.value.isPaymentComplete) completeSale()
    }

    /**
     * Pays: records the entered amount, puts an unpaid remainder on the customer's account when
     * store accounts allow it, and completes the sale once nothing is left to pay.
     */
    fun pay() {
        val s = _uiState.value
        if (s.isProcessingPayment) return
        if (s.returnSaleLabel != null) {
            _uiState.update { it.copy(payments = listOf(PaymentLine(it.selectedPaymentType, Money.centsToAmount(it.remainingCents)))) }
            return completeSale()
        }
        if (s.payments.isNotEmpty() && s.remainingCents == 0L) return completeSale()
        if (s.cartTotals.totalCents == 0L && s.zeroAmountSalesEnabled) {
            _uiState.update { it.copy(payments = listOf(PaymentLine(it.selectedPaymentType, 0.0))) }
            return completeSale()
        }
        if (!recordPayment(settle = true)) return
        if (_uiState.value.isPaymentComplete) completeSale()
    }

    /**
     * Checks and records the entered amount under the selected tender. Card-like tenders may not
     * exceed the balance; cash may (the surplus is change); the store account needs a customer and
     * stays within the credit limit. With [settle], a remainder goes on account or is refused.
     */
    private fun recordPayment(settle: Boolean): Boolean {
        val s = _uiState.value
        val type = s.selectedPaymentType
        val entered = roundMoney(rawDigitsToAmount(s.paymentAmountInput))
        val enteredCents = Money.toCents(entered)
        val remaining = s.remainingCents
        val error = when {
            enteredCents <= 0L -> appString(R.string.pos_error_valid_amount)
            !isCashTender(type) && enteredCents > remaining -> appString(R.string.pos_error_exceeds_remaining)
            PaymentTypeOptions.isCreditNote(type) -> creditError(s, enteredCents)
            else -> null
        }
        if (error != null) return fail(error)
        if (isBenefitPayTender(type)) {
            startBenefitPay(Money.centsToAmount(minOf(enteredCents, remaining)))
            return false
        }
        val line = PaymentLine(type, Money.centsToAmount(minOf(enteredCents, remaining)), tendered = entered)
        var payments = s.payments + line
        val left = remaining - Money.toCents(line.amount)
        if (settle && left > 0L) {
            if (!s.canPutRemainderOnAccount) return fail(appString(R.string.pos_error_payment_mismatch))
            val account = s.paymentTypeOptions.firstOrNull { PaymentTypeOptions.isCreditNote(it) } ?: PaymentTypeOptions.CREDIT_NOTE
            creditError(s, left)?.let { return fail(it) }
            payments = payments + PaymentLine(account, Money.centsToAmount(left))
        }
        if (!settle && !s.splitPaymentEnabled && left > 0L) return fail(appString(R.string.pos_error_payment_mismatch))
        _uiState.update {
            it.copy(
                payments = payments,
                paymentError = null,
                paymentAmountInput = formatPaymentInput(Money.centsToAmount(it.copy(payments = payments).remainingCents)),
            )
        }
        return true
    }

    private fun fail(message: String): Boolean {
        _uiState.update { it.copy(paymentError = message) }
        return false
    }

    /** A store-account charge needs a customer whose balance stays within their credit limit. */
    private fun creditError(s: PosUiState, cents: Long): String? {
        val customer = s.selectedCustomer ?: return appString(R.string.pos_error_credit_needs_customer)
        val onAccount = s.payments.filter { PaymentTypeOptions.isCreditNote(it.type) }.sumOf { Money.toCents(it.amount) }
        val limit = customer.creditLimit ?: return null
        return if (Money.toCents(customer.balance) + onAccount + cents > Money.toCents(limit)) appString(R.string.pos_error_credit_limit) else null
    }

    /** The tender linked to BenefitPay in the settings, while BenefitPay is switched on for this device. */
    private fun isBenefitPayTender(type: String): Boolean =
        type == appPrefs.getBenefitPayPaymentType() && appPrefs.isBenefitPayLocalEnabled()

    /** Saves the paid sale, then syncs, prints, sends WhatsApp and gives a pager in the background. */
    private fun completeSale() {
        val s = _uiState.value
        val locationId = sessionStore.getLocationId()
        val registerId = sessionStore.getRegisterId()
        val employeeId = s.currentEmployee?.id ?: sessionStore.getEmployeeId()
        if (locationId == null || registerId == null || employeeId == null) {
            _uiState.update { it.copy(paymentError = appString(R.string.pos_error_missing_session)) }
            return
        }
        _uiState.update { it.copy(isProcessingPayment = true, paymentError = null) }
        viewModelScope.launch {
            val localId = runCatching {
                withContext(Dispatchers.IO) { submitSaleLocalId(this@PosViewModel, locationId, registerId, employeeId, s, s.resumedHoldId) }
            }.getOrElse { -1L }
            if (localId <= 0L) {
                _uiState.update { it.copy(isProcessingPayment = false, paymentError = appString(R.string.pos_saved_retry)) }
                return@launch
            }
            val receipt = withContext(Dispatchers.IO) { initialSaleReceipt(localId) }
            val phone = s.selectedCustomer?.phoneNumber.orEmpty()
            val country = PhoneDigits.countryForIso(s.whatsappCountryIso)
            _uiState.update {
                it.copy(
                    currentStep = PosStep.RECEIPT,
                    isProcessingPayment = false,
                    lastCompletedSale = localId,
                    receiptSale = receipt,
                    receiptQrBitmap = null,
                    showPaidSuccessToast = true,
                    printStatus = null,
                    resumedHoldId = null,
                    receiptCustomerPhone = phone,
                    whatsappLocalNumber = PhoneDigits.digitsOnly(phone).removePrefix(country.dialCode),
                    whatsappState = WhatsAppUiState.IDLE,
                    whatsappMessage = null,
                    pagerNumber = null,
                    pagerStatus = PagerUiStatus.Idle,
                )
            }
            val withPager = s.isRestaurant && s.returnSaleLabel == null && appPrefs.isPagerEnabled()
            if (withPager) launch { registerPagerForSale(localId, pauseAutoReturn = true) } else startReceiptCountdown()
            withContext(Dispatchers.IO) {
                syncSale(localId, s.whatsappReceiptEnabled, phone.isNotBlank(), country.dialCode, phone)
            }
            if (_uiState.value.receiptSale?.syncStatus != "SYNCED") pollSaleReceipt(localId)
        }
    }

    internal fun onBenefitPayQr(requestGeneration: Long, qrData: String) {
        if (requestGeneration != benefitPayGeneration) return
        val bitmap = runCatching { QrCodeGenerator.generate(qrData) }.getOrNull()
        _uiState.update { it.copy(benefitPayState = BenefitPayState.QR_SHOWN, benefitPayQrBitmap = bitmap) }
    }

    /** The paid amount becomes a BenefitPay payment line; a fully paid sale completes. */
    internal fun onBenefitPaySuccess(requestGeneration: Long, result: BenefitPayTransactionResult) {
        if (requestGeneration != benefitPayGeneration) return
        closeBenefitSession()
        _uiState.update {
            it.copy(
                benefitPayState = BenefitPayState.SUCCESS,
                benefitPayReferenceNumber = result.referenceNumber ?: it.benefitPayReferenceNumber,
                benefitPayTransactionStatus = result.transactionStatus,
                payments = it.payments + PaymentLine(it.selectedPaymentType, it.benefitPayAmount),
            )
        }
        viewModelScope.launch {
            val s = _uiState.value
            _uiState.update { it.copy(paymentAmountInput = formatPaymentInput(Money.centsToAmount(s.remainingCents))) }
            if (s.isPaymentComplete) completeSale()
        }
    }

    internal fun onBenefitPayFailed(requestGeneration: Long, result: BenefitPayTransactionResult) {
        if (requestGeneration != benefitPayGeneration) return
        closeBenefitSession()
        _uiState.update {
            it.copy(
                benefitPayState = BenefitPayState.FAILED,
                benefitPayErrorMessage = result.errorDescription?.takeIf { m -> m.isNotBlank() } ?: appString(R.string.quick_sales_payment_failed),
                benefitPayTransactionStatus = result.transactionStatus,
            )
        }
    }

    /** Opens the BenefitPay device socket for [amount]; the QR, the result or the two-minute timeout follow. */
    private fun startBenefitPay(amount: Double) {
        closeBenefitSession()
        val generation = ++benefitPayGeneration
        val reference = "POS${System.currentTimeMillis()}"
        _uiState.update {
            it.copy(
                benefitPayState = BenefitPayState.CONNECTING,
                benefitPayAmount = amount,
                benefitPayReferenceNumber = reference,
                benefitPayQrBitmap = null,
                benefitPayErrorMessage = null,
                benefitPayTransactionStatus = null,
                paymentError = null,
            )
        }
        viewModelScope.launch {
            val config = withContext(Dispatchers.IO) { benefitCheckout.loadConfig(dbHelper.readableDatabase) }
            if (generation != benefitPayGeneration) return@launch
            if (config == null) {
                reportBenefitPayMessageFailure(generation, reference, appString(R.string.pos_benefitpay_not_configured))
                return@launch
            }
            benefitSocket = benefitCheckout.connectSocket(
                config, reference, amount,
                onQr = { qr, _ -> reportBenefitPayQr(generation, qr) },
                onSuccess = { reportBenefitPaySuccess(generation, it) },
                onFailure = { reportBenefitPayFailure(generation, it) },
            )
            benefitTimeoutJob = launch { benefitPayTimeout(generation) }
        }
    }

    /** Retries the failed BenefitPay amount. */
    fun retryBenefitPay() = startBenefitPay(_uiState.value.benefitPayAmount)

    fun cancelBenefitPay() {
        benefitPayGeneration++
        closeBenefitSession()
        _uiState.update { it.copy(benefitPayState = BenefitPayState.IDLE, benefitPayQrBitmap = null, benefitPayErrorMessage = null) }
    }

    private fun closeBenefitSession() {
        benefitTimeoutJob?.cancel()
        benefitTimeoutJob = null
        runCatching { benefitSocket?.close(1000, "closed") }
        benefitSocket = null
    }

    // ── Receipt ─────────────────────────────────────────────────────────────

    /** Shows the receipt link of a synced sale as a QR code. */
    internal fun applyReceiptUrlUi(sale: LocalSaleRow?) {
        val url = sale?.receiptUrl?.takeIf { it.isNotBlank() }
        val bitmap = url?.let { runCatching { QrCodeGenerator.generate(it) }.getOrNull() }
        _uiState.update {
            if (sale == null || it.lastCompletedSale != sale.id) it
            else it.copy(receiptSale = sale, receiptQrBitmap = bitmap ?: it.receiptQrBitmap)
        }
    }

    /** Rereads an unsynced sale for a while, so the receipt QR appears once a background sync lands. */
    internal suspend fun pollReceiptStatus(localId: Long) {
        repeat(RECEIPT_POLLS) {
            delay(RECEIPT_POLL_MS)
            if (_uiState.value.lastCompletedSale != localId) return
            val sale = withContext(Dispatchers.IO) { salesRepository.getSale(dbHelper.readableDatabase, localId) }
            if (sale?.syncStatus == "SYNCED") return applyReceiptUrlUi(sale)
        }
    }

    /** Prints the receipt when auto print is on and a printer is set up. */
    internal suspend fun maybeAutoPrint(localId: Long) {
        if (!appPrefs.isAutoPrintEnabled()) return
        if (!AutoPrintConfigured(this)()) return
        printReceipt(localId)
    }

    fun printReceiptManually() {
        val localId = _uiState.value.lastCompletedSale ?: return
        viewModelScope.launch { withContext(Dispatchers.IO) { printReceipt(localId) } }
    }

    private suspend fun printReceipt(localId: Long) {
        // A printer fault is reported like a failed print, so what follows the sale still runs.
        val result = runCatching { ReceiptPrinter.printReceipt(getApplication(), dbHelper.readableDatabase, localId) }
            .getOrElse { Result.failure(it) }
        val message = result.fold(
            onSuccess = { appString(R.string.pos_receipt_printed) },
            onFailure = { appString(R.string.pos_print_failed, it.message?.takeIf { m -> m.isNotBlank() } ?: it.javaClass.simpleName) },
        )
        _uiState.update { it.copy(printStatus = message) }
    }

    fun onWhatsappCountrySelected(iso: String) {
        val country = PhoneDigits.countryForIso(iso)
        receiptCountdownJob?.cancel()
        _uiState.update { it.copy(whatsappCountryIso = country.iso, whatsappCountryCode = country.dialCode, receiptReturnSecondsRemaining = null) }
    }

    fun onWhatsappLocalNumberChange(value: String) {
        receiptCountdownJob?.cancel()
        _uiState.update { it.copy(whatsappLocalNumber = PhoneDigits.digitsOnly(value), receiptReturnSecondsRemaining = null) }
    }

    /** Sends the receipt link to the typed number; an unsynced sale is synced first. */
    fun sendReceiptWhatsApp() {
        val s = _uiState.value
        val localId = s.lastCompletedSale ?: return
        val mobile = PhoneDigits.toWhatsAppMobile(s.whatsappCountryCode, s.whatsappLocalNumber)
        if (mobile.isBlank()) {
            _uiState.update { it.copy(whatsappState = WhatsAppUiState.ERROR, whatsappMessage = appString(R.string.pos_whatsapp_need_number)) }
            return
        }
        val api = suspendedHoldSync.api(apiConfigStore)
        if (api == null) {
            _uiState.update { it.copy(whatsappState = WhatsAppUiState.ERROR, whatsappMessage = appString(R.string.pos_api_not_configured)) }
            return
        }
        _uiState.update { it.copy(whatsappState = WhatsAppUiState.WAITING_SYNC, whatsappMessage = null) }
        viewModelScope.launch(Dispatchers.IO) {
            var sale = salesRepository.getSale(dbHelper.readableDatabase, localId)
            if (sale?.syncStatus != "SYNCED") {
                val sub = apiConfigStore.getSubdomain().orEmpty()
                salesRepository.trySync(localId, api.first, api.second, dbHelper.writableDatabase, RetrofitFactory.v1SalesUrl(sub))
                sale = salesRepository.getSale(dbHelper.readableDatabase, localId)
                applyReceiptUrlUi(sale)
            }
            if (sale?.syncStatus != "SYNCED") {
                _uiState.update { it.copy(whatsappState = WhatsAppUiState.ERROR, whatsappMessage = appString(R.string.pos_whatsapp_not_synced)) }
                return@launch
            }
            performWhatsApp(localId, mobile, api.first, api.second)
        }
    }

    internal suspend fun performWhatsApp(localId: Long, mobile: String, api: VswApi, apiKey: String) {
        _uiState.update { it.copy(whatsappState = WhatsAppUiState.SENDING, whatsappMessage = null) }
        val result = withContext(Dispatchers.IO) { salesRepository.sendWhatsApp(dbHelper.writableDatabase, localId, api, apiKey, mobile) }
        _uiState.update {
            it.copy(
                whatsappState = if (result.sent) WhatsAppUiState.SENT else WhatsAppUiState.ERROR,
                whatsappMessage = if (result.sent) appString(R.string.pos_whatsapp_sent) else result.error ?: appString(R.string.pos_whatsapp_failed),
            )
        }
        if (result.receiptUrl != null) applyReceiptUrlUi(withContext(Dispatchers.IO) { salesRepository.getSale(dbHelper.readableDatabase, localId) })
    }

    /** Counts down on the receipt, then starts a new sale. */
    private fun startReceiptCountdown() {
        receiptCountdownJob?.cancel()
        receiptCountdownJob = viewModelScope.launch {
            for (left in RECEIPT_RETURN_SECONDS downTo 1) {
                _uiState.update { it.copy(receiptReturnSecondsRemaining = left) }
                delay(1000L)
            }
            startNewSale()
        }
    }

    /** Clears the sale; catalog, settings, employee and table choice stay. */
    fun startNewSale() {
        receiptCountdownJob?.cancel()
        cancelBenefitPay()
        returnLimits = emptyMap()
        _uiState.update { s ->
            PosUiState(
                allItems = s.allItems,
                priceRuleItemIds = s.priceRuleItemIds,
                categories = s.categories,
                topCategories = s.topCategories,
                selectedCategoryId = s.selectedCategoryId,
                couponsAvailable = s.couponsAvailable,
                paymentTypeOptions = s.paymentTypeOptions,
                selectedPaymentType = s.paymentTypeOptions.firstOrNull() ?: DEFAULT_PAYMENT_TYPE,
                posLayoutMode = s.posLayoutMode,
                hideOutOfStockItems = s.hideOutOfStockItems,
                whatsappCountryCode = s.whatsappCountryCode,
                whatsappCountryIso = s.whatsappCountryIso,
                whatsappReceiptEnabled = s.whatsappReceiptEnabled,
                changeUserDuringSales = s.changeUserDuringSales,
                holdSalesDisabled = s.holdSalesDisabled,
                splitPaymentEnabled = s.splitPaymentEnabled,
                storeAccountsEnabled = s.storeAccountsEnabled,
                zeroAmountSalesEnabled = s.zeroAmountSalesEnabled,
                pinEmployees = s.pinEmployees,
                currentEmployee = s.currentEmployee,
                taxEnabled = s.taxEnabled,
                isRestaurant = s.isRestaurant,
                deliveryProviders = s.deliveryProviders,
                cashierUsername = s.cashierUsername,
                snackbarMessage = s.snackbarMessage,
                isReady = s.isReady,
            )
        }
    }

    // ── Hold and resume ─────────────────────────────────────────────────────

    /**
     * Parks the cart as a held sale, then (as the settings say) pushes it to the server, prints it
     * and sends it by WhatsApp, and starts a new sale. Each follow-up failure is reported.
     */
    fun holdCurrentSale() {
        val s = _uiState.value
        if (s.cartItems.isEmpty()) return snackbar(R.string.pos_snackbar_cart_empty)
        if (s.holdSalesDisabled || s.returnSaleLabel != null) return
        val customer = s.selectedCustomer
        val displayName = customer?.fullName?.takeIf { it.isNotBlank() }
        viewModelScope.launch {
            val message = withContext(Dispatchers.IO) {
                val (holdId, serverId) = HoldCurrentSaveHold(this@PosViewModel, s.resumedHoldId, customer, displayName, s)()
                if (holdId <= 0L) return@withContext appString(R.string.pos_saved_retry)
                val linked = Ref.ObjectRef<Int?>().apply { element = serverId }
                var note = R.string.pos_snackbar_sale_held
                if (appPrefs.isSyncHoldSales() && HoldCurrentSaleSync(this@PosViewModel, s, holdId, customer, linked)() != null) {
                    note = R.string.pos_snackbar_sale_held_sync_failed
                }
                if (appPrefs.isPrintAfterHoldSales() && HoldCurrentSalePrint(this@PosViewModel, holdId, customer, displayName, s)().isFailure) {
                    note = R.string.pos_snackbar_sale_held_print_failed
                }
                val sid = linked.element
                if (appPrefs.isSendWhatsappOnHold() && sid != null && !customer?.phoneNumber.isNullOrBlank() &&
                    HoldCurrentSaleWhatsApp(this@PosViewModel, sid, customer?.phoneNumber)() != null
                ) {
                    note = R.string.pos_snackbar_sale_held_whatsapp_failed
                }
                appString(note)
            }
            startNewSale()
            _uiState.update { it.copy(snackbarMessage = message) }
        }
    }

    /** Loads a held sale into the cart with its customer and table; paying it deletes the hold. */
    fun resumeHeldSale(holdId: Long) {
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                val detail = ResumeDetailLoader(this@PosViewModel, holdId).load() ?: return@withContext null
                detail to ResumeCustomerLoader(detail, this@PosViewModel).load()
            } ?: return@launch
            val (detail, customer) = loaded
            startNewSale()
            _uiState.update {
                it.copy(
                    resumedHoldId = detail.id,
                    selectedCustomer = customer,
                    selectedTableName = detail.tableName,
                    selectedTableUuid = detail.tableUuid,
                )
            }
            updateCart { detail.cartItems }
        }
    }

    // ── Return ──────────────────────────────────────────────────────────────

    fun openReturnLookup() {
        if (_uiState.value.currentStep != PosStep.CART) return
        _uiState.update { it.copy(showReturnLookup = true, returnSaleIdInput = "", returnLookupError = null) }
    }

    fun onReturnSaleIdChange(value: String) =
        _uiState.update { it.copy(returnSaleIdInput = value.filter(Char::isDigit).take(12), returnLookupError = null) }

    fun dismissReturnLookup() = _uiState.update { it.copy(showReturnLookup = false, returnLookupError = null, returnLookupInProgress = false) }

    /** Finds the sale (here or on the server) and loads its lines, negated, as the return cart. */
    fun submitReturnLookup() {
        val id = _uiState.value.returnSaleIdInput.toLongOrNull()
        if (id == null) {
            _uiState.update { it.copy(returnLookupError = appString(R.string.return_sale_id_required)) }
            return
        }
        _uiState.update { it.copy(returnLookupInProgress = true, returnLookupError = null) }
        viewModelScope.launch {
            val result = lookupReturnSale(id)
            val load = result.localId?.let { localId -> withContext(Dispatchers.IO) { loadReturnCartFor(localId) } }
            val error = when {
                result.notFound -> appString(R.string.return_sale_not_found)
                result.missingApi -> appString(R.string.pos_api_not_configured)
                result.error != null || load == null -> appString(R.string.return_sale_lookup_failed)
                load.items.isEmpty() -> appString(R.string.return_sale_no_items)
                else -> null
            }
            if (error != null || load == null) {
                _uiState.update { it.copy(returnLookupInProgress = false, returnLookupError = error) }
                return@launch
            }
            val customer = load.customerId?.let { withContext(Dispatchers.IO) { loadCustomerById(it) } }
            startNewSale()
            returnLimits = load.items.associate { it.lineKey to -it.quantity }
            _uiState.update {
                it.copy(returnSaleLabel = load.label, selectedCustomer = customer, showReturnLookup = false, returnLookupInProgress = false)
            }
            updateCart { load.items }
        }
    }

    /** The stored lines of a local sale as return lines (negative quantities at the sold prices). */
    internal fun loadReturnCart(localSaleId: Long?): ReturnCartLoad {
        val db = dbHelper.readableDatabase
        val sale = localSaleId?.let { salesRepository.getSale(db, it) } ?: return ReturnCartLoad(emptyList(), null, null)
        val lines: List<SaleCartItemDto> = runCatching {
            Gson().fromJson<List<SaleCartItemDto>>(sale.cartItemsJson, ReturnCartLinesType().type)
        }.getOrNull().orEmpty()
        val discountId = PriceRuleStore.discountItemId(db)
        val items = lines.filter { it.quantity > 0 && it.item_id != discountId && it.item_id > 0 }.map { line ->
            val name = db.rawQuery("SELECT name, item_number FROM items WHERE item_id = ?", arrayOf(line.item_id.toString()))
                .use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() to c.getString(1).orEmpty() else "#${line.item_id}" to "" }
            val modifiers = line.modifier_item_ids.orEmpty()
            CartItem(
                itemId = line.item_id,
                name = name.first,
                itemNumber = name.second,
                unitPrice = line.unit_price,
                quantity = -line.quantity,
                variationId = line.variation_id?.takeIf { it > 0 },
                variationName = ItemOptionsStore.variationName(db, line.variation_id),
                modifierItemIds = modifiers,
                modifierSummary = if (modifiers.isEmpty()) "" else ItemOptionsStore.modifierNames(db, modifiers),
            )
        }
        return ReturnCartLoad(items, "#${sale.serverSaleId ?: sale.id}", sale.customerId)
    }

    fun onReturnReasonChange(value: String) = _uiState.update { it.copy(returnReason = value.take(120)) }

    fun dismissReturnReason() = _uiState.update { it.copy(showReturnReason = false) }

    /** After the reason, the refund goes to checkout. */
    fun confirmReturnReason() {
        _uiState.update { it.copy(showReturnReason = false) }
        openPayment()
    }

    fun cancelReturn() = startNewSale()

    // ── Mobile, seamless and express layouts ────────────────────────────────

    /** The full-screen customer picker of the mobile and express layouts, opened on an empty search. */
    fun openExpressCustomerPicker() = _uiState.update {
        it.copy(showExpressCustomerPicker = true, customerSearchQuery = "", customerSearchResults = emptyList(), seamlessCustomerNumberMissing = false)
    }

    fun dismissExpressCustomerPicker() = _uiState.update { it.copy(showExpressCustomerPicker = false) }

    fun onExpressBarcodeChange(value: String) = _uiState.update { it.copy(expressBarcodeInput = value.trim()) }

    /** Adds the item whose code is in the barcode field; the field is cleared when it is found. */
    fun submitExpressBarcode() {
        if (addByBarcode(_uiState.value.expressBarcodeInput)) _uiState.update { it.copy(expressBarcodeInput = "") }
    }

    /** Moves the selected express row by [delta]; with none selected, down picks the first row and up the last. */
    fun moveExpressSelection(delta: Int) = _uiState.update { s ->
        val keys = s.cartItems.map { it.lineKey }
        if (keys.isEmpty()) return@update s
        val at = keys.indexOf(s.selectedExpressLineKey)
        val next = if (at < 0) (if (delta > 0) 0 else keys.lastIndex) else (at + delta).coerceIn(0, keys.lastIndex)
        s.copy(selectedExpressLineKey = keys[next], expressQtyMode = false, expressQtyBuffer = "")
    }

    /** The express row the action buttons work on; with none selected, or a rule line, a hint instead. */
    private fun selectedExpressLine(ruleLineHint: Int): CartItem? {
        val s = _uiState.value
        val line = s.cartItems.firstOrNull { it.lineKey == s.selectedExpressLineKey }
        when {
            line == null -> snackbar(R.string.pos_express_select_item)
            line.ruleLineKind != RuleLineKind.NONE -> snackbar(ruleLineHint)
            else -> return line
        }
        return null
    }

    /** Removes the selected express row; the row below it (or the new last row) becomes selected. */
    fun voidExpressLine() {
        val line = selectedExpressLine(R.string.pos_express_select_item) ?: return
        val at = _uiState.value.cartItems.indexOfFirst { it.lineKey == line.lineKey }
        removeFromCart(line.lineKey)
        _uiState.update { s -> s.copy(selectedExpressLineKey = s.cartItems.getOrNull(at.coerceAtMost(s.cartItems.lastIndex))?.lineKey) }
    }

    fun openExpressDiscount() {
        selectedExpressLine(R.string.pos_express_discount_unavailable)?.let { openExpressLineEditor(it.lineKey) }
    }

    /** Selects the row and opens its editor: discount, and price within the item's edit limits. */
    fun openExpressLineEditor(lineKey: String) {
        val line = _uiState.value.cartItems.firstOrNull { it.lineKey == lineKey && it.ruleLineKind == RuleLineKind.NONE } ?: return
        viewModelScope.launch {
            val limits = withContext(Dispatchers.IO) { LineEditorLimitsLoader(this@PosViewModel, line).load() }
            _uiState.update {
                it.copy(
                    selectedExpressLineKey = lineKey,
                    showExpressLineEditor = true,
                    expressLineDiscountInput = if (line.discountAmount > 0) formatPaymentInput(line.discountAmount) else "",
                    expressLineDiscountError = null,
                    expressLinePriceInput = formatPaymentInput(line.unitPrice),
                    expressLinePriceError = null,
                    expressLineMinPrice = limits.min,
                    expressLineMaxPrice = limits.max,
                )
            }
        }
    }

    fun onExpressLineDiscountChange(value: String) =
        _uiState.update { it.copy(expressLineDiscountInput = value.filter(Char::isDigit).take(9), expressLineDiscountError = null) }

    fun onExpressLinePriceChange(value: String) =
        _uiState.update { it.copy(expressLinePriceInput = value.filter(Char::isDigit).take(9), expressLinePriceError = null) }

    fun dismissExpressLineEditor() = _uiState.update { it.copy(showExpressLineEditor = false) }

    /** Saves the row's price (within the item's limits) and discount (at most the new gross). */
    fun saveExpressLineEditor() {
        val s = _uiState.value
        val line = s.cartItems.firstOrNull { it.lineKey == s.selectedExpressLineKey } ?: return dismissExpressLineEditor()
        val price = roundMoney(rawDigitsToAmount(s.expressLinePriceInput))
        val priceError = linePriceError(price, s.expressLineMinPrice, s.expressLineMaxPrice)
        if (priceError != null) return _uiState.update { it.copy(expressLinePriceError = priceError) }
        val discount = roundMoney(rawDigitsToAmount(s.expressLineDiscountInput))
        lineDiscountError(discount, price, line.cashierQty())?.let { error -> return _uiState.update { it.copy(expressLineDiscountError = error) } }
        _uiState.update { it.copy(showExpressLineEditor = false) }
        updateCart { lines -> lines.map { if (it.lineKey == line.lineKey) it.copy(unitPrice = price, discountAmount = discount) else it } }
    }

    override fun onCleared() {
        closeBenefitSession()
        super.onCleared()
    }

    private companion object {
        const val CUSTOMER_SEARCH_LIMIT = 20
        const val MAX_PAYMENT_DIGITS = 12
        const val PAGER_ATTEMPTS = 5
        const val RECEIPT_POLLS = 10
        const val RECEIPT_POLL_MS = 3000L
        const val RECEIPT_RETURN_SECONDS = 30
    }
}
