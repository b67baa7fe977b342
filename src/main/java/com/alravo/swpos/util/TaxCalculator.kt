/*
 * Computes tax in integer cents for single lines and whole carts from the SQLite tables settings,
 * items, locations and tax_classes. calculateCart reads the enabled flag once, then passes it to
 * calculateLine for each item and adds up the subtotal, tax and total cents. calculateLine gets a
 * percentage from resolvePercent, which checks several sources in a fixed order. Every loader
 * catches exceptions and falls back to false, null or zero, so a missing table, column or row
 * gives no tax rather than an error.
 */
package com.alravo.swpos.util

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.alravo.swpos.data.CartItem

object TaxCalculator {

    /**
     * Tax counts as enabled only when settings row 1 exists and its tax_id is not null or blank. A
     * failed query reads as disabled.
     */
    fun isEnabled(db: SQLiteDatabase): Boolean {
        return try {
            db.rawQuery("SELECT tax_id FROM settings WHERE id = 1", null).use { c ->
                if (!c.moveToFirst()) return false
                val taxId = c.getString(0)
                !taxId.isNullOrBlank()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Uses the same lookup as isEnabled but returns the value itself. It returns null when the row
     * is absent, the value is blank or the query fails.
     */
    fun taxId(db: SQLiteDatabase): String? {
        return try {
            db.rawQuery("SELECT tax_id FROM settings WHERE id = 1", null).use { c ->
                if (!c.moveToFirst()) return null
                val taxId = c.getString(0)
                taxId?.takeIf { it.isNotBlank() }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun calculateLine(
        db: SQLiteDatabase,
        itemId: Int,
        unitPrice: Double,
        quantity: Int,
        locationId: Int? = null,
        taxEnabled: Boolean? = null,
        discountAmount: Double = 0.0
    ): LineTaxResult {
        // Negative discounts are clamped to zero, so a discount can never raise the line amount.
        val discountCents = Money.toCents(discountAmount).coerceAtLeast(0L)
        val rawLineCents = Money.toCents(unitPrice) * quantity - discountCents
        // A negative quantity, such as a return, keeps its negative amount. A non-negative
        // quantity is floored at zero: price 5.00, quantity 2 and discount 15.00 give 1000 - 1500
        // = -500 cents, which becomes 0.
        val lineCents = if (quantity >= 0) rawLineCents.coerceAtLeast(0L) else rawLineCents
        // Callers may pass taxEnabled to skip the settings query, as calculateCart does for every
        // line.
        val enabled = taxEnabled ?: isEnabled(db)

        if (!enabled) {
            return LineTaxResult(lineCents, 0L, lineCents, 0.0)
        }

        val (taxIncluded, pct) = resolvePercent(db, itemId, locationId)

        if (pct <= 0.0) {
            return LineTaxResult(lineCents, 0L, lineCents, 0.0)
        }

        // Tax included: 1100 cents at 10% gives round(1100 / 1.1) = 1000 excluded and 100 tax, and
        // the total stays 1100. Tax is taken by subtraction, so subtotal plus tax always equals
        // the line amount. Tax excluded: 1000 cents at 10% gives 100 tax and a total of 1100.
        return if (taxIncluded) {
            val priceExcluded = Math.round(lineCents.toDouble() / (1.0 + pct / 100.0))
            val tax = lineCents - priceExcluded
            LineTaxResult(priceExcluded, tax, lineCents, pct)
        } else {
            val tax = Math.round(lineCents.toDouble() * pct / 100.0)
            LineTaxResult(lineCents, tax, lineCents + tax, pct)
        }
    }

    fun calculateCart(
        db: SQLiteDatabase,
        cartItems: List<CartItem>,
        locationId: Int? = null
    ): LineTaxResult {
        val enabled = isEnabled(db)
        var subtotal = 0L
        var tax = 0L
        var total = 0L
        for (item in cartItems) {
            val line = calculateLine(
                db = db,
                itemId = item.itemId,
                unitPrice = item.unitPrice,
                quantity = item.quantity,
                locationId = locationId,
                taxEnabled = enabled,
                discountAmount = Money.centsToAmount(item.lineDiscountCents)
            )
            subtotal += line.subtotalCents
            tax += line.taxCents
            total += line.totalCents
        }
        // No percent is passed here, because each line may have used a different rate.
        return LineTaxResult(subtotal, tax, total)
    }

    fun totalPercent(db: SQLiteDatabase, taxClassId: Int): Double = loadClassPercent(db, taxClassId)

    /**
     * Sources are checked in this order: the item's own class when override is set, then the
     * location's class, then the location's default rates, then the settings default rates. A
     * source that yields zero falls through to the next one. The included flag always comes from
     * the item, whichever source supplies the rate.
     */
    private fun resolvePercent(db: SQLiteDatabase, itemId: Int, locationId: Int?): Pair<Boolean, Double> {
        val item = loadItemTax(db, itemId)

        if (item.overrideDefaultTax && item.taxClassId != null) {
            val pct = loadClassPercent(db, item.taxClassId)
            if (pct > 0.0) return item.taxIncluded to pct
        }

        val loc = locationId?.let { loadLocationTax(db, it) }
        if (loc?.taxClassId != null) {
            val locPct = loadClassPercent(db, loc.taxClassId)
            if (locPct > 0.0) return item.taxIncluded to locPct
        }
        if (loc != null && loc.defaultPercent > 0.0) {
            return item.taxIncluded to loc.defaultPercent
        }

        val settingsPct = loadSettingsDefaultPercent(db)
        if (settingsPct > 0.0) {
            return item.taxIncluded to settingsPct
        }

        return item.taxIncluded to 0.0
    }

    private fun loadItemTax(db: SQLiteDatabase, itemId: Int): ItemTaxInfo =
        try {
            db.rawQuery(
                """
                SELECT tax_included, tax_class_id, override_default_tax
                FROM items
                WHERE item_id = ?
                """.trimIndent(),
                arrayOf(itemId.toString())
            ).use { c ->
                if (!c.moveToFirst()) return ItemTaxInfo(false, null, false)
                // A tax_class_id of 0 is treated the same as null.
                val taxIncluded = !c.isNull(0) && c.getInt(0) != 0
                val taxClassId = if (!c.isNull(1) && c.getInt(1) != 0) c.getInt(1) else null
                // The override column is found by name. If the index is -1, the flag is read as
                // false.
                val overrideIdx = c.getColumnIndex("override_default_tax")
                val overrideDefaultTax = overrideIdx >= 0 && !c.isNull(overrideIdx) && c.getInt(overrideIdx) != 0
                ItemTaxInfo(taxIncluded, taxClassId, overrideDefaultTax)
            }
        } catch (_: Exception) {
            ItemTaxInfo(false, null, false)
        }

    private fun loadLocationTax(db: SQLiteDatabase, locationId: Int): LocationTaxInfo =
        try {
            db.rawQuery(
                """
                SELECT tax_class_id,
                       default_tax_1_rate, default_tax_2_rate, default_tax_3_rate,
                       default_tax_4_rate, default_tax_5_rate
                FROM locations
                WHERE location_id = ?
                """.trimIndent(),
                arrayOf(locationId.toString())
            ).use { c ->
                if (!c.moveToFirst()) return LocationTaxInfo(null, 0.0)
                val taxClassId = if (!c.isNull(0) && c.getInt(0) != 0) c.getInt(0) else null
                // Columns 1 through 5 are the five default rates, summed into a single percent.
                LocationTaxInfo(taxClassId, sumRateColumns(c, 1, 5))
            }
        } catch (_: Exception) {
            LocationTaxInfo(null, 0.0)
        }

    private fun loadSettingsDefaultPercent(db: SQLiteDatabase): Double =
        try {
            db.rawQuery(
                """
                SELECT default_tax_1_rate, default_tax_2_rate, default_tax_3_rate,
                       default_tax_4_rate, default_tax_5_rate
                FROM settings
                WHERE id = 1
                """.trimIndent(),
                null
            ).use { c ->
                if (!c.moveToFirst()) return 0.0
                sumRateColumns(c, 0, 4)
            }
        } catch (_: Exception) {
            0.0
        }

    /**
     * Sums the columns from..to inclusive. It skips nulls, rates of zero or below, and indexes
     * beyond columnCount. For example, rates 5.0, null, 2.5, 0 and -1 sum to 7.5.
     */
    private fun sumRateColumns(c: Cursor, from: Int, to: Int): Double {
        var pct = 0.0
        for (i in from..to) {
            if (i >= c.columnCount || c.isNull(i)) continue
            val rate = c.getDouble(i)
            if (rate > 0.0) pct += rate
        }
        return pct
    }

    /**
     * A class may span several rows, and their percents are summed: rows of 5 and 7 give 12.
     * COALESCE returns 0 when no rows match.
     */
    private fun loadClassPercent(db: SQLiteDatabase, taxClassId: Int): Double =
        try {
            db.rawQuery(
                """
                SELECT COALESCE(SUM(percent), 0)
                FROM tax_classes
                WHERE tax_class_id = ?
                """.trimIndent(),
                arrayOf(taxClassId.toString())
            ).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else 0.0
            }
        } catch (_: Exception) {
            0.0
        }

    private data class ItemTaxInfo(
        val taxIncluded: Boolean,
        val taxClassId: Int?,
        val overrideDefaultTax: Boolean
    )

    private data class LocationTaxInfo(val taxClassId: Int?, val defaultPercent: Double)
}
