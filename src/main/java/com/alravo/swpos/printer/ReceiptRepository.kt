/*
 * Turns a stored sale, or a parked cart that has not been paid, into ReceiptData for printing.
 * buildReceiptData first repairs and then reads the local sale row and decodes its cart and
 * payments JSON. It may reprice zero-priced fixed-rule lines, builds one ReceiptLineItem per
 * printed line, and takes totals either from the stored row or from a group-offer calculation.
 * buildHeldReceiptData follows the same shape for an in-memory cart and works out every total
 * through TaxCalculator. Both use small lookup helpers that turn query errors or missing rows into
 * null or empty values, so missing data leaves a sparser receipt instead of failing.
 */
package com.alravo.swpos.printer

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.GroupOfferReceipt
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.LocalSaleRow
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.RuleLineKind
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.SalePaymentDto
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.TaxCalculator
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds printable receipt data from a completed sale in the local SQLite cache.
 *
 * On a group offer the cart totals (shelf / discount / tax / grand) are worked
 * out once by [GroupOfferReceipt.fromGrand].
 */
object ReceiptRepository {
    /**
     * Log tag for the warning raised when per-line tax disagrees with the stored tax.
     */
    private const val TAG = "ReceiptRepository"

    /**
     * One shared Gson instance decodes both JSON columns of the sale row.
     */
    private val gson = Gson()

    /**
     * The TypeToken keeps the generic element type, so Gson yields SaleCartItemDto objects rather
     * than untyped maps.
     */
    private val cartType: Type = object : TypeToken<List<SaleCartItemDto>>() {}.type
    private val paymentType: Type = object : TypeToken<List<SalePaymentDto>>() {}.type

    /**
     * @param localSaleId SQLite row id of the local sale.
     */
    fun buildReceiptData(db: SQLiteDatabase, localSaleId: Long): ReceiptData? {
        // Repair a group sale stored with zeroed lines before reading it.
        LocalSalesRepository().repairZeroedGroupSale(db, localSaleId)
        // Read after the repair so the row reflects any repaired lines; an unknown sale id yields
        // null and no receipt.
        val row = LocalSalesRepository().getSale(db, localSaleId) ?: return null

        val settings = loadSettings(db)
        val loc = loadLocation(db, row.locationId)
        val employeeUsername = loadEmployeeUsername(db, row.employeeId)
        // Customer ids of zero or below mean no customer, so no lookup runs.
        val customer = row.customerId?.takeIf { it > 0 }?.let { loadCustomer(db, it) }

        // Malformed or null cart JSON gives an empty cart instead of failing the receipt.
        val rawCart: List<SaleCartItemDto> = try {
            gson.fromJson(row.cartItemsJson, cartType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        val payments: List<Pair<String, Double>> = try {
            val raw = gson.fromJson<List<SalePaymentDto>>(row.paymentsJson, paymentType)
                ?: emptyList()
            // A null payment type becomes an empty string; such entries still count toward the
            // paid sum but are dropped from the method text.
            raw.map { (it.payment_type ?: "") to it.amount }
        } catch (_: Exception) {
            emptyList()
        }

        val taxEnabled = TaxCalculator.isEnabled(db)
        val taxLabel = TaxCalculator.taxId(db)
        // groupPriced is true only when pricedCartItems repriced a fixed-rule sale from the
        // catalog and at least one positive line ended up with a price.
        val (cart, groupPriced) = pricedCartItems(db, rawCart, row)

        // For a non-return sale, negative-quantity lines are left out of the printed
        // lines but stay in the cart used for the total; they also stop the group-rule
        // total from replacing the cart total.
        val negativeLines = if (row.isReturn) {
            // On a return sale nothing is filtered, so every line is printed and group totals
            // depend only on groupPriced, which is always false for returns.
            emptyList()
        } else {
            cart.filter { it.quantity < 0 }
        }
        val salesCart = if (negativeLines.isEmpty()) cart else cart.filter { it.quantity >= 0 }
        // Example: a sale with no fixed rule but one line of quantity -1 still switches to group
        // totals, computed over the full cart that includes that line.
        val includeNegativeInTotal = groupPriced || negativeLines.isNotEmpty()

        val lineItems = salesCart.map {
            // When group totals apply, each printed line shows unit price times quantity in place
            // of the calculator's subtotal and total.
            receiptLine(db, it, row.locationId, taxEnabled, breakdownIsShelfAmount = includeNegativeInTotal)
        }

        // Group-offer totals, or null when the stored sale totals apply.
        val groupTotals = if (includeNegativeInTotal) {
            // The fixed_amount rule total may replace the cart total only when no negative line
            // was dropped; otherwise the calculated cart total is kept.
            groupTotals(
                db, salesCart, cart, row.locationId, taxEnabled,
                row.fixedRuleId, rulePriced = groupPriced && negativeLines.isEmpty(),
            )
        } else {
            null
        }

        // Per-line tax should match the stored tax_cents; a mismatch is only logged.
        if (groupTotals == null) {
            // Checked only on the stored-totals path, since group totals replace the stored tax
            // anyway.
            val lineTaxSum = lineItems.sumOf { it.lineTaxCents }
            if (lineTaxSum != row.taxCents) {
                Log.w(
                    TAG,
                    "Per-line tax sum ($lineTaxSum) does not match stored tax_cents (${row.taxCents}) " +
                        "for sale ${row.id}",
                )
            }
        }

        // Each total comes from the group figures when present, else from the stored row; discount
        // is zero on the stored path.
        val subtotalCents = groupTotals?.shelfCents ?: row.subtotalCents
        val discountCents = groupTotals?.discountCents ?: 0L
        val taxCents = groupTotals?.taxCents ?: row.taxCents
        val totalCents = groupTotals?.grandCents ?: row.totalCents

        // Line tax summed per tax percent, sorted by percent.
        val taxBreakdown: List<Pair<Double, Long>> = lineItems
            .filter { it.taxPercent > 0 && it.lineTaxCents != 0L }
            .groupBy { it.taxPercent }
            .map { (percent, lines) -> percent to lines.sumOf { it.lineTaxCents } }
            .sortedBy { it.first }

        // A missing or blank prefix falls back to "SI ".
        val invoicePrefix = settings.salePrefix?.takeIf { it.isNotBlank() } ?: "SI "
        // The invoice number is the local row id. The order number appears only once the server id
        // is positive: prefix "SI " and server id 42 give "SI 42", otherwise it is empty.
        val invoice = row.id.toString()
        val orderNumber = row.serverSaleId?.takeIf { it > 0 }?.let { "$invoicePrefix$it" } ?: ""

        // Each payment is converted to cents before summing, so the sum is built in whole cents.
        val totalPaidCents = payments.sumOf { Money.toCents(it.second) }
        // A rule-priced group sale with no recorded payments is treated as paid in full.
        val paidCents = if (groupTotals?.recovered == true && totalPaidCents == 0L) {
            // recovered is only true for rule-priced carts, so this paid-in-full fallback never
            // applies on the stored-totals path.
            totalCents
        } else {
            totalPaidCents
        }
        // Change never goes negative; an underpaid sale shows zero change.
        val changeCents = (paidCents - totalCents).coerceAtLeast(0L)

        // The method text joins distinct trimmed payment types with " / ", e.g. "Cash / Card";
        // with no named payment it shows an em dash.
        val method = payments
            .map { it.first.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" / ")
            .ifBlank { "\u2014" }

        // subtotalDisplay repeats the amount, and the tax breakdown is emptied when tax is
        // disabled.
        return ReceiptData(
            companyName = settings.company ?: "",
            locationName = loc?.name,
            address = loc?.address,
            phone = loc?.phone,
            website = loc?.website,
            saleIdDisplay = invoice,
            swposId = orderNumber,
            employeeUsername = employeeUsername,
            formattedDateTime = formatReceiptDateTime(row.createdAt),
            customerName = customer?.name,
            customerPhone = customer?.phone,
            customerBalanceDisplay = customer?.let { Money.centsToDisplay(Money.toCents(it.balance)) },
            customerPointsDisplay = customer?.points?.toString(),
            lineItems = lineItems,
            itemCount = lineItems.sumOf { it.quantity },
            amountDisplay = Money.centsToDisplay(subtotalCents),
            discountDisplay = Money.centsToDisplay(discountCents),
            taxDisplay = Money.centsToDisplay(taxCents),
            paidDisplay = Money.centsToDisplay(paidCents),
            paymentTypeDisplay = method,
            changeDisplay = Money.centsToDisplay(changeCents),
            subtotalDisplay = Money.centsToDisplay(subtotalCents),
            totalDisplay = Money.centsToDisplay(totalCents),
            taxGroups = if (taxEnabled) taxBreakdown else emptyList(), taxEnabled = taxEnabled,
            taxId = taxLabel,
            payments = payments,
            benefitPayReference = row.benefitPayReference,
            benefitPayStatus = row.benefitPayStatus,
            receiptUrl = row.receiptUrl, logoPath = settings.logoPath,
            returnPolicy = settings.returnPolicy ?: "",
            tableName = row.tableName,
        )
    }

    /**
     * Builds receipt data for a held (parked) cart — not yet paid.
     * Uses locally cached catalog/settings only.
     */
    fun buildHeldReceiptData(
        db: SQLiteDatabase,
        holdId: Long,
        customerId: Int?,
        customerName: String?,
        employeeUsername: String,
        locationId: Int?,
        cartItems: List<CartItem>,
        tableName: String? = null,
    ): ReceiptData {
        // Unlike a stored sale, the location is optional here; a null id or one of zero or less
        // skips the lookup.
        val settings = loadSettings(db)
        val loc = locationId?.takeIf { it > 0 }?.let { loadLocation(db, it) }
        val customer = customerId?.takeIf { it > 0 }?.let { loadCustomer(db, it) }

        val taxEnabled = TaxCalculator.isEnabled(db)
        val taxLabel = TaxCalculator.taxId(db)

        // A cart with a CART_DISCOUNT line is a group offer: those lines are not
        // printed and the totals come from the group offer.
        val hasGroup = cartItems.any { it.ruleLineKind == RuleLineKind.CART_DISCOUNT }
        // Display lines are the cart minus CART_DISCOUNT lines; without a group offer the cart is
        // printed as is.
        val displayLines = if (hasGroup) {
            cartItems.filter { it.ruleLineKind != RuleLineKind.CART_DISCOUNT }
        } else {
            cartItems
        }
        val lineItems = displayLines.map { ci ->
            val item = loadItem(db, ci.itemId)
            // The line discount is kept in cents on the cart and converted back to an amount for
            // the calculator.
            val calc = TaxCalculator.calculateLine(
                db, ci.itemId, ci.unitPrice, ci.quantity, locationId,
                taxEnabled, Money.centsToAmount(ci.lineDiscountCents),
            )
            val variationInfo = ItemOptionsStore.variationInfo(db, ci.variationId)
            // Modifier names come from the options store by id; when that finds none, the cart's
            // stored summary text is split into trimmed, non-empty lines.
            var modifierLines = ItemOptionsStore.modifierLines(db, ci.itemId, ci.modifierItemIds)
            if (modifierLines.isEmpty()) {
                modifierLines = ci.modifierSummary.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            }

            // Prefer the cart's own fields, falling back to the catalog.
            val name = ci.name.takeUnless { it.isBlank() }
                ?: item?.name?.takeUnless { it.isBlank() }
                ?: "Item ${ci.itemId}"
            // The variation's number wins over both the cart's and the catalog's item number;
            // blank values fall through to the next source.
            val itemNumber = variationInfo?.second?.takeUnless { it.isBlank() }
                ?: ci.itemNumber.takeUnless { it.isBlank() }
                ?: item?.itemNumber
                ?: ""
            val productId = item?.productId ?: ""
            val itemDescription = ci.description.takeUnless { it.isBlank() }
                ?: item?.description
                ?: ""
            val variationName = variationInfo?.first?.takeUnless { it.isBlank() }
                ?: ci.variationName
                ?: ""

            // In a group cart the printed subtotal is the shelf amount, unit price in cents times
            // quantity, e.g. 2.50 × 3 = 750 cents; otherwise it is the calculator's subtotal.
            val lineSubtotal = if (hasGroup) {
                Money.toCents(ci.unitPrice) * ci.quantity
            } else {
                calc.subtotalCents
            }

            ReceiptLineItem(
                name = name,
                itemNumber = itemNumber,
                productId = productId,
                description = itemDescription,
                variationName = variationName,
                modifierLines = modifierLines,
                quantity = ci.quantity,
                unitPrice = ci.unitPrice,
                lineSubtotalCents = lineSubtotal,
                lineTaxCents = calc.taxCents,
                lineTotalCents = calc.totalCents,
                taxPercent = calc.percent,
            )
        }

        // Line tax is summed per percent and sorted by percent, e.g. lines at 10% with 50 and 30
        // cents and one at 5% with 20 cents give [(5.0, 20), (10.0, 80)]; zero-tax lines are
        // skipped.
        val taxBreakdown = lineItems
            .filter { it.taxPercent > 0 && it.lineTaxCents != 0L }
            .groupBy { it.taxPercent }
            .map { (percent, lines) -> percent to lines.sumOf { it.lineTaxCents } }
            .sortedBy { it.first }

        // Group-offer totals via GroupOfferReceipt.fromGrand.
        val groupTotals = if (hasGroup) {
            // Each share pairs a displayed line's calculated total with its tax percent, the split
            // that fromGrand uses.
            val shares = displayLines.map { ci ->
                val c = TaxCalculator.calculateLine(
                    db, ci.itemId, ci.unitPrice, ci.quantity, locationId,
                    taxEnabled, Money.centsToAmount(ci.lineDiscountCents),
                )
                c.totalCents to c.percent
            }
            // The shelf amount covers only the displayed lines, so it excludes the CART_DISCOUNT
            // lines.
            val netCents = displayLines.sumOf { Money.toCents(it.unitPrice) * it.quantity }
            // The recovered grand is calculated over the full cart, CART_DISCOUNT lines included,
            // so the offer's discount is part of it.
            val recovered = TaxCalculator.calculateCart(db, cartItems, locationId).totalCents
            GroupOfferReceipt.fromGrand(netCents, recovered, shares)
        } else {
            null
        }

        // Without a group offer the totals are plain sums of the line figures, and the discount is
        // the sum of the per-line discounts.
        val subtotalCents = groupTotals?.shelfCents ?: lineItems.sumOf { it.lineSubtotalCents }
        val taxCents = groupTotals?.taxCents ?: lineItems.sumOf { it.lineTaxCents }
        val totalCents = groupTotals?.grandCents ?: lineItems.sumOf { it.lineTotalCents }
        val discountCents = groupTotals?.discountCents ?: cartItems.sumOf { it.lineDiscountCents }

        // Paid and change are fixed at zero and the method reads "Unpaid", since a held cart has
        // no payments; no order number is passed.
        return ReceiptData(
            companyName = settings.company ?: "",
            locationName = loc?.name,
            address = loc?.address,
            phone = loc?.phone,
            website = loc?.website,
            saleIdDisplay = holdId.toString(),
            employeeUsername = employeeUsername,
            formattedDateTime = formatReceiptDateTime(
                java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).format(java.util.Date()),
            ),
            customerName = customer?.name ?: customerName?.takeIf { it.isNotBlank() },
            customerPhone = customer?.phone,
            customerBalanceDisplay = customer?.let { Money.centsToDisplay(Money.toCents(it.balance)) },
            customerPointsDisplay = customer?.points?.toString(),
            lineItems = lineItems,
            itemCount = lineItems.sumOf { it.quantity },
            amountDisplay = Money.centsToDisplay(subtotalCents),
            discountDisplay = Money.centsToDisplay(discountCents),
            taxDisplay = Money.centsToDisplay(taxCents),
            paidDisplay = Money.centsToDisplay(0L),
            paymentTypeDisplay = "Unpaid",
            changeDisplay = Money.centsToDisplay(0L),
            subtotalDisplay = Money.centsToDisplay(subtotalCents),
            totalDisplay = Money.centsToDisplay(totalCents),
            taxGroups = if (taxEnabled) taxBreakdown else emptyList(), taxEnabled = taxEnabled,
            taxId = taxLabel,
            payments = emptyList(),
            logoPath = settings.logoPath,
            returnPolicy = settings.returnPolicy ?: "",
            tableName = tableName,
        )
    }

    /**
     * Reformats a "yyyy-MM-dd'T'HH:mm:ss" timestamp as day-month-year with a 12-hour clock and
     * lowercase am/pm; input that does not parse is returned unchanged.
     */
    private fun formatReceiptDateTime(raw: String): String {
        // Formatters are created per call because SimpleDateFormat instances are not thread-safe.
        val inputFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val parsed = try {
            inputFmt.parse(raw)
        } catch (_: Exception) {
            null
        } ?: return raw
        // Locale.US keeps the AM/PM markers in English, so the two replace calls always match.
        return SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
            .format(parsed)
            .replace("AM", "am")
            .replace("PM", "pm")
    }

    /**
     * For a fixed-rule sale whose positive lines are all stored at unit price 0, reprices
     * those lines from the catalog. Returns the lines and whether any positive line ended
     * up priced. Other sales pass through untouched.
     */
    private fun pricedCartItems(
        db: SQLiteDatabase,
        cart: List<SaleCartItemDto>,
        row: LocalSaleRow,
    ): Pair<List<SaleCartItemDto>, Boolean> {
        val hasPositiveLines = cart.any { it.quantity > 0 }
        // Returns, sales without a fixed rule and carts with no positive line pass through
        // unchanged with false.
        if (row.isReturn || row.fixedRuleId == null || !hasPositiveLines) return cart to false
        // If any positive line already carries a non-zero price, the cart counts as priced and is
        // left untouched.
        val priced = cart.any {
            it.quantity > 0 && it.unit_price != 0.0
        }
        if (priced) return cart to false
        // Non-positive lines are kept as stored; a positive line takes the catalog price only when
        // that price is above zero.
        val repaired = cart.map { item ->
            if (item.quantity <= 0) {
                item
            } else {
                val catalogPrice = catalogUnitPrice(db, item.item_id, item.variation_id)
                if (catalogPrice != null && catalogPrice > 0) {
                    item.copy(unit_price = catalogPrice)
                } else {
                    item
                }
            }
        }
        // usable is false when no positive line found a positive catalog price, so the cart is not
        // treated as rule-priced.
        val usable = repaired.any {
            it.quantity > 0 && it.unit_price > 0
        }
        return repaired to usable
    }

    /**
     * Receipt totals for a group-offer sale. Returns null when there are no lines, or
     * when both the cart total and the shelf total are zero or less.
     */
    private fun groupTotals(
        db: SQLiteDatabase,
        salesCart: List<SaleCartItemDto>,
        calcCart: List<SaleCartItemDto>,
        locationId: Int,
        taxEnabled: Boolean,
        fixedRuleId: Int?,
        rulePriced: Boolean,
    ): OfferFigures? {
        // With no printable lines there is nothing to spread totals over, so the stored totals are
        // used instead.
        if (salesCart.isEmpty()) return null
        // Line calculations here pass no discount amount, unlike the held-cart path.
        val shares = salesCart.map { item ->
            val calc = TaxCalculator.calculateLine(
                db, item.item_id, item.unit_price, item.quantity, locationId, taxEnabled,
            )
            calc.totalCents to calc.percent
        }
        val netCents = salesCart.sumOf { Money.toCents(it.unit_price) * it.quantity }
        // The cart total comes from the full calc cart, so negative lines affect it even though
        // they are absent from shares and netCents.
        var totalCents = TaxCalculator.calculateCart(db, asCart(calcCart), locationId).totalCents
        if (rulePriced) {
            // A null from ruleGrand leaves the calculated cart total in place.
            ruleGrand(db, fixedRuleId, shares)?.let { totalCents = it }
        }
        // Null only when both are non-positive; a zero total with a positive shelf amount still
        // produces figures.
        if (totalCents <= 0 && netCents <= 0) return null
        val anchored = GroupOfferReceipt.fromGrand(netCents, totalCents, shares)
        // recovered mirrors rulePriced, which buildReceiptData uses to treat a sale with no
        // payments as paid.
        return OfferFigures(
            shelfCents = anchored.shelfCents,
            discountCents = anchored.discountCents,
            taxCents = anchored.taxCents,
            grandCents = anchored.grandCents,
            recovered = rulePriced,
        )
    }

    /**
     * Group-offer totals in cents, copied from the fromGrand result along with the rule-priced
     * flag.
     */
    private data class OfferFigures(
        val shelfCents: Long,
        val discountCents: Long,
        val taxCents: Long,
        val grandCents: Long,
        /** True when the figures were worked out for a rule-priced cart. */
        val recovered: Boolean,
    )

    /** Total-to-charge grand for a fixed_amount rule, supporting tax-inclusive totals. */
    private fun ruleGrand(db: SQLiteDatabase, ruleId: Int?, shares: List<Pair<Long, Double>>): Long? {
        /**
         * Returns null when there is no rule id, no matching row, a query error, a type other than
         * fixed_amount, or a non-positive fixed total.
         */
        if (ruleId == null) return null
        val meta = try {
            db.rawQuery(
                """
                SELECT type, fixed_total, fixed_total_includes_tax
                FROM price_rules
                WHERE id = ?
                """.trimIndent(),
                arrayOf(ruleId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) return null
                // A null fixed_total reads as 0.0, which the check below rejects; a null
                // includes-tax flag defaults to true, so the total is used as is.
                Triple(
                    c.getString(0) ?: "",
                    if (c.isNull(1)) 0.0 else c.getDouble(1),
                    if (c.isNull(2)) true else c.getInt(2) != 0,
                )
            }
        } catch (_: Exception) {
            return null
        }
        if (!meta.first.equals("fixed_amount", ignoreCase = true) || meta.second <= 0) return null
        val total = Money.toCents(meta.second)
        /**
         * When the fixed total excludes tax, the tax that taxOnNet works out from the shares is
         * added on top to give the grand.
         */
        return if (meta.third) total else total + GroupOfferReceipt.taxOnNet(total, shares)
    }

    /** Catalog unit price for a cart line (variation price when positive, else item price). */
    private fun catalogUnitPrice(db: SQLiteDatabase, itemId: Int, variationId: Int?): Double? {
        // A variation price wins only when positive; zero, null, a missing row or a query error
        // falls through to the item price.
        variationId?.takeIf { it > 0 }?.let { vid ->
            try {
                db.rawQuery(
                    """
                    SELECT unit_price FROM item_variations
                    WHERE variation_id = ?
                    """.trimIndent(),
                    arrayOf(vid.toString()),
                ).use { c ->
                    if (c.moveToFirst() && !c.isNull(0)) {
                        val p = c.getDouble(0)
                        // This return leaves the whole function, skipping the item lookup.
                        if (p > 0) return p
                    }
                }
            } catch (_: Exception) {
            }
        }
        // The item price is returned as stored, zero included; pricedCartItems then ignores prices
        // that are not above zero.
        return try {
            db.rawQuery(
                """
                SELECT unit_price FROM items
                WHERE item_id = ?
                """.trimIndent(),
                arrayOf(itemId.toString()),
            ).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * One printable line: money from [TaxCalculator.calculateLine], names from the
     * catalog with description / barcode / variation / modifiers. When
     * [breakdownIsShelfAmount] is set, the line subtotal and total show the shelf
     * amount (unit price × quantity) instead of the calculator's figures.
     */
    private fun receiptLine(
        db: SQLiteDatabase,
        itemDto: SaleCartItemDto,
        locationId: Int,
        taxEnabled: Boolean,
        breakdownIsShelfAmount: Boolean,
    ): ReceiptLineItem {
        // The name falls back to "Item <id>" when the catalog row is missing or its name is blank.
        val item = loadItem(db, itemDto.item_id)
        val calc = TaxCalculator.calculateLine(
            db, itemDto.item_id, itemDto.unit_price, itemDto.quantity, locationId, taxEnabled,
        )
        val variationInfo = ItemOptionsStore.variationInfo(db, itemDto.variation_id)
        // The shelf amount is unit price in cents times quantity, e.g. 4.00 × 2 = 800 cents.
        val lineSubtotal = Money.toCents(itemDto.unit_price) * itemDto.quantity
        // Unlike held-cart lines, names and numbers come only from the catalog and options store,
        // since the DTO carries just ids.
        return ReceiptLineItem(
            name = item?.name?.takeUnless { it.isBlank() } ?: "Item ${itemDto.item_id}",
            itemNumber = variationInfo?.second ?: item?.itemNumber ?: "",
            productId = item?.productId ?: "",
            description = item?.description ?: "",
            variationName = variationInfo?.first ?: "",
            modifierLines = ItemOptionsStore.modifierLines(db, itemDto.item_id, itemDto.modifier_item_ids ?: emptyList()),
            quantity = itemDto.quantity,
            unitPrice = itemDto.unit_price,
            lineSubtotalCents = if (breakdownIsShelfAmount) lineSubtotal else calc.subtotalCents,
            lineTaxCents = calc.taxCents,
            lineTotalCents = if (breakdownIsShelfAmount) lineSubtotal else calc.totalCents,
            taxPercent = calc.percent,
        )
    }

    /** [TaxCalculator] works off [CartItem]; project the sale lines onto it. */
    private fun asCart(lines: List<SaleCartItemDto>): List<CartItem> = lines.map { dto ->
        CartItem(
            itemId = dto.item_id,
            name = "",
            itemNumber = "",
            unitPrice = dto.unit_price,
            quantity = dto.quantity,
            variationId = dto.variation_id,
            modifierItemIds = dto.modifier_item_ids ?: emptyList(),
        )
    }

    /**
     * Store settings from the single settings row with id 1; blank values become null so callers
     * apply their own defaults.
     */
    private data class SettingsRow(
        val company: String?,
        val salePrefix: String?,
        val logoPath: String?,
        val returnPolicy: String?,
    )

    /**
     * A missing row or a query error yields an all-null row rather than an exception.
     */
    private fun loadSettings(db: SQLiteDatabase): SettingsRow {
        return try {
            db.rawQuery(
                """
                SELECT company, sale_prefix, company_logo_path, return_policy
                FROM settings
                WHERE id = 1
                """.trimIndent(),
                null,
            ).use { c ->
                if (!c.moveToFirst()) return SettingsRow(null, null, null, null)
                SettingsRow(
                    company = c.getString(0)?.takeUnless { it.isBlank() },
                    salePrefix = c.getString(1)?.takeUnless { it.isBlank() },
                    logoPath = c.getString(2)?.takeUnless { it.isBlank() },
                    returnPolicy = c.getString(3)?.takeUnless { it.isBlank() },
                )
            }
        } catch (_: Exception) {
            SettingsRow(null, null, null, null)
        }
    }

    /**
     * Location details for the receipt header; blank columns become null.
     */
    private data class LocationInfo(
        val name: String?,
        val address: String?,
        val phone: String?,
        val website: String?,
    )

    /**
     * Returns null when the location is not found or the query fails.
     */
    private fun loadLocation(db: SQLiteDatabase, locationId: Int): LocationInfo? {
        return try {
            db.rawQuery(
                """
                SELECT name, address, phone, website
                FROM locations
                WHERE location_id = ?
                """.trimIndent(),
                arrayOf(locationId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) return null
                LocationInfo(
                    name = c.getString(0)?.takeUnless { it.isBlank() },
                    address = c.getString(1)?.takeUnless { it.isBlank() },
                    phone = c.getString(2)?.takeUnless { it.isBlank() },
                    website = c.getString(3)?.takeUnless { it.isBlank() },
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns an empty string when there is no row, the column is null or the query fails.
     */
    private fun loadEmployeeUsername(db: SQLiteDatabase, employeeId: Int): String =
        try {
            db.rawQuery(
                "SELECT username FROM employees WHERE id = ?",
                arrayOf(employeeId.toString()),
            ).use { c ->
                if (c.moveToFirst()) c.getString(0) ?: "" else ""
            }
        } catch (_: Exception) {
            ""
        }

    /**
     * Customer details for the receipt; the name is never blank because the loader rejects rows
     * without one.
     */
    private data class CustomerInfo(
        val name: String,
        val phone: String?,
        val balance: Double,
        val points: Int,
    )

    private fun loadCustomer(db: SQLiteDatabase, personId: Int): CustomerInfo? {
        return try {
            db.rawQuery(
                """
                SELECT full_name, first_name, phone_number, balance, points
                FROM customers
                WHERE person_id = ?
                """.trimIndent(),
                arrayOf(personId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) return null
                val full = c.getString(0)
                val first = c.getString(1)
                // The name prefers full_name, then first_name; if both are blank the result is
                // null, so no customer block is printed.
                val name = full?.takeUnless { it.isBlank() } ?: first?.takeUnless { it.isBlank() } ?: return null
                CustomerInfo(
                    name = name,
                    phone = c.getString(2)?.takeUnless { it.isBlank() },
                    balance = if (c.isNull(3)) 0.0 else c.getDouble(3),
                    points = if (c.isNull(4)) 0 else c.getInt(4),
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Catalog fields used on receipt lines; item number, product id and description default to
     * empty strings.
     */
    private data class ItemTaxInfo(
        val name: String?,
        val itemNumber: String,
        val productId: String,
        val description: String,
        val taxClassId: Int?,
    )

    /**
     * Returns null when the item is missing or the query fails, and callers then fall back to cart
     * or placeholder values.
     */
    private fun loadItem(db: SQLiteDatabase, itemId: Int): ItemTaxInfo? {
        return try {
            db.rawQuery(
                """
                SELECT name, item_number, product_id, description, tax_included, tax_class_id
                FROM items
                WHERE item_id = ?
                """.trimIndent(),
                arrayOf(itemId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) return null
                // The name stays nullable so each caller can apply its own fallback.
                ItemTaxInfo(
                    name = c.getString(0),
                    itemNumber = c.getString(1) ?: "",
                    productId = c.getString(2) ?: "",
                    description = c.getString(3) ?: "",
                    taxClassId = if (c.isNull(5)) null else c.getInt(5),
                )
            }
        } catch (_: Exception) {
            null
        }
    }
}
