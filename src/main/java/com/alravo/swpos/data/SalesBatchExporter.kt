/*
 * Builds a spreadsheet export of sales from the local SQLite database for a date range. build
 * normalizes the filter and reads the item and variation catalog once. It then loads completed
 * sales from local_sales and held carts from held_sales, resolving each cart line's item cell
 * through that catalog. A single SaleIdClaim is shared by both loaders, so every exported sale ID
 * is unique across the two tables. Completed sales are loaded first and keep their preferred ID
 * when IDs clash. The merged sales are sorted, expanded into rows by SalesBatchRows and written as
 * bytes by SalesBatchWorkbook.
 */
package com.alravo.swpos.data

import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SaleCartItemDto
import com.alravo.swpos.network.SalePaymentDto

/** Exporter de lotes de ventas desde SQLite local. */
object SalesBatchExporter {

    private val gson = Gson()
    /**
     * Type tokens keep the generic element types so Gson builds typed lists instead of lists of
     * raw maps.
     */
    private val cartType = object : TypeToken<List<SaleCartItemDto>>() {}.type
    private val paymentType = object : TypeToken<List<SalePaymentDto>>() {}.type
    private val heldType = object : TypeToken<List<HeldCartItemJson>>() {}.type

    /**
     * Hands out sale IDs that are unique within one export; it keeps state, so build creates a
     * fresh one on each call.
     */
    private class SaleIdClaim {
        private val used = HashSet<String>()

        /**
         * Returns the preferred ID if it is still free, otherwise appends the first free numeric
         * suffix starting at 2, and a blank ID becomes "0". For example, claiming "15" three times
         * yields "15", "15-2" and "15-3".
         */
        fun claim(preferred: String): String {
            val base = preferred.ifBlank { "0" }
            if (used.add(base)) return base
            var n = 2
            while (true) {
                val id = "$base-$n"
                if (used.add(id)) return id
                n++
            }
        }
    }

    fun build(db: SQLiteDatabase, filter: SalesBatchFilter): ByteArray {
        val normalized = filter.normalized()
        val itemMaps = loadCatalog(db)
        val claim = SaleIdClaim()
        // Completed sales are added before held ones, so they claim IDs first. The list is then
        // ordered by sale date with sale ID as the tie-break, and since both are strings, "10"
        // sorts before "9" on the same date.
        val sales = buildList {
            addAll(loadCompleted(db, itemMaps, claim, normalized))
            addAll(loadHeld(db, itemMaps, claim, normalized))
        }.sortedWith(compareBy({ it.saleDate }, { it.saleId }))

        val rows = sales.flatMap { SalesBatchRows.expand(it) }
        return SalesBatchWorkbook.write(rows)
    }

    /**
     * Lookup tables keyed by item ID or variation ID, handed to SalesBatchRows.itemCell for every
     * cart line.
     */
    private data class Catalog(
        val itemNumbers: Map<Int, String>,
        val productIds: Map<Int, String>,
        val variationNumbers: Map<Int, String>,
    )

    private fun loadCatalog(db: SQLiteDatabase): Catalog {
        val itemNumbers = mutableMapOf<Int, String>()
        val productIds = mutableMapOf<Int, String>()
        db.rawQuery(
            "SELECT item_id, item_number, product_id FROM items",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.int("item_id")
                // Null columns are skipped, so an item without a number or product ID has no entry
                // in that map.
                c.text("item_number")?.let { itemNumbers[id] = it }
                c.text("product_id")?.let { productIds[id] = it }
            }
        }
        val variationNumbers = mutableMapOf<Int, String>()
        db.rawQuery(
            "SELECT variation_id, item_number FROM item_variations",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // Variation numbers are trimmed and blank ones are left out, so only non-empty
                // numbers reach the lookup.
                val itemNumber = c.text("item_number")?.trim().orEmpty()
                if (itemNumber.isNotEmpty()) {
                    variationNumbers[c.int("variation_id")] = itemNumber
                }
            }
        }
        return Catalog(itemNumbers, productIds, variationNumbers)
    }

    private fun loadCompleted(
        db: SQLiteDatabase,
        catalog: Catalog,
        claim: SaleIdClaim,
        filter: SalesBatchFilter,
    ): List<SalesBatchSale> {
        val out = mutableListOf<SalesBatchSale>()
        // With unsyncedOnly, rows whose sync_status is "SYNCED" are dropped. IFNULL makes a NULL
        // status compare as empty text, because NULL != ? would be NULL and would drop the row as
        // well.
        val syncClause = if (filter.unsyncedOnly) {
            "AND IFNULL(sync_status, '') != ?"
        } else {
            ""
        }
        // created_at is compared as text against the bound strings, so the range depends on stored
        // values sorting like the bounds' year-month-day-time layout.
        val sql = """
            SELECT id, server_sale_id, location_id, employee_id, customer_id,
                   COALESCE(tax_cents, 0) AS tax_cents, cart_items_json, payments_json,
                   created_at, return_reason, table_name
            FROM local_sales
            WHERE created_at >= ? AND created_at <= ?
            $syncClause
            ORDER BY created_at, id
            """.trimIndent()
        // Arguments follow the placeholder order: the lower bound, then the upper bound, then the
        // status value only when the sync clause adds its placeholder.
        val args = buildList {
            add(filter.fromBound())
            add(filter.toBound())
            if (filter.unsyncedOnly) add("SYNCED")
        }
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val rowId = c.long("id")
                val serverSaleId = c.optInt("server_sale_id")
                // Completed carts carry no stored item number, so itemCell resolves it from the
                // catalog by item and variation ID alone.
                val cart = parseCart(c.text("cart_items_json"))
                val lines = cart.map { dto ->
                    SalesBatchLine(
                        item = SalesBatchRows.itemCell(
                            itemId = dto.item_id,
                            variationId = dto.variation_id,
                            explicitNumber = null,
                            itemNumbers = catalog.itemNumbers,
                            productIds = catalog.productIds,
                            variationNumbers = catalog.variationNumbers,
                        ),
                        quantity = dto.quantity.toDouble(),
                        unitPrice = dto.unit_price,
                    )
                }
                val payments = parsePayments(c.text("payments_json")).map { dto ->
                    SalesBatchPayment(
                        amount = dto.amount,
                        type = dto.payment_type,
                    )
                }
                // A positive server sale ID is preferred, and a null, zero or negative one falls
                // back to the local row ID. For example, server_sale_id NULL with id 42 gives
                // "42".
                val preferred = if ((serverSaleId ?: 0) > 0) {
                    serverSaleId.toString()
                } else {
                    rowId.toString()
                }
                val saleId = claim.claim(preferred)
                val saleDate = SalesBatchRows.formatSaleDate(c.text("created_at").orEmpty())
                // Completed sales are exported in mode 0 with their stored tax and payments.
                // tax_cents was COALESCEd to 0 in the query, so reading it never meets NULL.
                out.add(
                    SalesBatchSale(
                        saleId = saleId,
                        saleDate = saleDate,
                        person = SalesBatchRows.idText(c.optInt("customer_id") ?: 0),
                        employeeId = SalesBatchRows.idText(c.int("employee_id")),
                        branchId = SalesBatchRows.idText(c.int("location_id")),
                        comment = SalesBatchRows.saleComment(c.text("return_reason"), c.text("table_name")),
                        suspended = 0,
                        taxCents = c.long("tax_cents"),
                        lines = lines,
                        payments = payments,
                    ),
                )
            }
        }
        return out
    }

    private fun loadHeld(
        db: SQLiteDatabase,
        catalog: Catalog,
        claim: SaleIdClaim,
        filter: SalesBatchFilter,
    ): List<SalesBatchSale> {
        val out = mutableListOf<SalesBatchSale>()
        // For held carts, unsynced means no positive server_sale_id. This clause has no
        // placeholder, so only the two date bounds are bound.
        val heldSyncClause = if (filter.unsyncedOnly) {
            "AND (server_sale_id IS NULL OR server_sale_id <= 0)"
        } else {
            ""
        }
        val sql = """
            SELECT id, customer_id, customer_display_name, cart_items_json, created_at,
                   table_name, server_sale_id
            FROM held_sales
            WHERE created_at >= ? AND created_at <= ?
            $heldSyncClause
            ORDER BY created_at, id
            """.trimIndent()
        db.rawQuery(
            sql,
            arrayOf(filter.fromBound(), filter.toBound()),
        ).use { c ->
            while (c.moveToNext()) {
                val rowId = c.long("id")
                val serverSaleId = c.optInt("server_sale_id")
                // Held cart JSON may carry its own item number, which is passed to itemCell with
                // the catalog maps. The unit price is recomputed from the unit price, quantity and
                // the line's discount_amount through netUnitPrice.
                val cart = parseHeld(c.text("cart_items_json"))
                val lines = cart.map { dto ->
                    SalesBatchLine(
                        item = SalesBatchRows.itemCell(
                            itemId = dto.item_id,
                            variationId = dto.variation_id,
                            explicitNumber = dto.item_number,
                            itemNumbers = catalog.itemNumbers,
                            productIds = catalog.productIds,
                            variationNumbers = catalog.variationNumbers,
                        ),
                        quantity = dto.quantity.toDouble(),
                        unitPrice = SalesBatchRows.netUnitPrice(
                            unitPrice = dto.unit_price,
                            quantity = dto.quantity,
                            discountAmount = dto.discount_amount,
                        ),
                    )
                }
                // Local held IDs are prefixed with "H" so they stay apart from completed row IDs:
                // held row 42 becomes "H42" while completed row 42 stays "42".
                val preferred = if ((serverSaleId ?: 0) > 0) {
                    serverSaleId.toString()
                } else {
                    "H$rowId"
                }
                val saleId = claim.claim(preferred)
                // A positive customer_id is exported as its number; otherwise the trimmed display
                // name is used, which may be empty.
                val customer = if ((c.optInt("customer_id") ?: 0) > 0) {
                    c.optInt("customer_id").toString()
                } else {
                    c.text("customer_display_name").orEmpty().trim()
                }
                // Held sales use mode 1 with no employee, location, tax or payments, and their
                // comment is built from the table name only.
                out.add(
                    SalesBatchSale(
                        saleId = saleId,
                        saleDate = SalesBatchRows.formatSaleDate(c.text("created_at").orEmpty()),
                        person = customer,
                        employeeId = "",
                        branchId = "",
                        comment = SalesBatchRows.saleComment(null, c.text("table_name")),
                        suspended = 1,
                        taxCents = 0,
                        lines = lines,
                        payments = emptyList(),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Null, blank or unparsable JSON yields an empty list, and so does JSON that Gson reads as
     * null, so the sale is still exported, just without lines.
     */
    private fun parseCart(json: String?): List<SaleCartItemDto> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson(json, cartType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same fallbacks as parseCart, so a sale with bad payment JSON is exported with no payments.
     */
    private fun parsePayments(json: String?): List<SalePaymentDto> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson(json, paymentType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Same fallbacks as parseCart, applied to held cart JSON.
     */
    private fun parseHeld(json: String?): List<HeldCartItemJson> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson(json, heldType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}

/**
 * Looks up the column by name; getColumnIndexOrThrow throws IllegalArgumentException when the
 * query did not select that column.
 */
private fun android.database.Cursor.int(name: String): Int =
    getInt(getColumnIndexOrThrow(name))

private fun android.database.Cursor.long(name: String): Long =
    getLong(getColumnIndexOrThrow(name))

/**
 * Returns null for SQL NULL, unlike int, so callers can tell a missing ID apart from zero.
 */
private fun android.database.Cursor.optInt(name: String): Int? {
    val idx = getColumnIndexOrThrow(name)
    return if (isNull(idx)) null else getInt(idx)
}

private fun android.database.Cursor.text(name: String): String? {
    val idx = getColumnIndexOrThrow(name)
    return if (isNull(idx)) null else getString(idx)
}
