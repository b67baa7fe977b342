/*
 * Keeps parked sales in the held_sales SQLite table. The cart is written as Gson JSON and read
 * back into CartItem lists. holdSale and updateHeldSale both build their columns through
 * cartPayload and holdValues, so inserted and edited rows have the same shape, but only the insert
 * stamps created_at. getHeldSales joins customers and ANDs together whichever filters are set to
 * produce list rows, while getHeldSaleDetail loads one row for restoring. Every call takes the
 * open database, and the class itself holds only the Gson instance and the list type.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Hold/park sale storage.
 */
class LocalHoldRepository {

    private val gson = Gson()
    /**
     * Generic type arguments are erased at runtime, so this token carries the element type Gson
     * needs when parseCart reads a JSON array.
     */
    private val cartListType = object : TypeToken<List<HeldCartItemJson>>() {}.type

    fun holdSale(
        db: SQLiteDatabase,
        customerId: Int?,
        customerDisplayName: String?,
        cartItems: List<CartItem>,
        subtotalCents: Long,
        tableName: String? = null,
        tableUuid: String? = null
    ): Long {
        // cartPayload drops every line whose ruleLineKind is not NONE, so rule-generated lines are
        // never stored and do not come back on restore.
        val payload = cartPayload(cartItems)
        val json = gson.toJson(payload)
        val values = holdValues(customerId, customerDisplayName, json, subtotalCents, tableName, tableUuid).apply {
            // Only the insert sets created_at; updateHeldSale reuses holdValues without it, so
            // editing a hold keeps its original time and its place in the newest-first list.
            put("created_at", nowIso())
        }
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("held_sales", null, values)
    }

    fun updateHeldSale(
        db: SQLiteDatabase,
        id: Long,
        customerId: Int?,
        customerDisplayName: String?,
        cartItems: List<CartItem>,
        subtotalCents: Long,
        tableName: String? = null,
        tableUuid: String? = null
    ): Boolean {
        val json = gson.toJson(cartPayload(cartItems))
        val values = holdValues(customerId, customerDisplayName, json, subtotalCents, tableName, tableUuid)
        // Every column from holdValues is overwritten, so a blank name or table clears the stored
        // value. The result is false when no row has this id.
        return db.update("held_sales", values, "id = ?", arrayOf(id.toString())) > 0
    }

    fun getHeldSales(
        db: SQLiteDatabase,
        customerName: String = "",
        customerMobileDigits: String = "",
        fromInclusive: String? = null,
        toInclusive: String? = null,
        salesIdPrefix: String = ""
    ): List<HeldSaleRow> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()

        // The match is case-insensitive against the name stored on the hold or the linked
        // customer's full or first name, and one pattern is bound to all three placeholders.
        if (customerName.trim().isNotEmpty()) {
            where += """
                (
                    LOWER(IFNULL(h.customer_display_name, '')) LIKE ? ESCAPE '\'
                    OR LOWER(IFNULL(c.full_name, '')) LIKE ? ESCAPE '\'
                    OR LOWER(IFNULL(c.first_name, '')) LIKE ? ESCAPE '\'
                )
            """.trimIndent()
            // escapeLike turns user-typed wildcards into literals: "a_b" becomes "%a\_b%", and
            // ESCAPE '\' makes SQLite treat the backslash as the escape character.
            val pattern = "%${escapeLike(customerName.trim().lowercase())}%"
            args += pattern
            args += pattern
            args += pattern
        }

        // Only digits are kept, so "(555) 12-3" becomes "555123". It is matched as a substring of
        // the phone number after spaces, dashes, plus signs and parentheses are stripped.
        val digits = customerMobileDigits.filter(Char::isDigit)
        if (digits.isNotEmpty()) {
            where += """
                REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(IFNULL(c.phone_number, ''), ' ', ''), '-', ''), '+', ''), '(', ''), ')', '')
                LIKE ?
            """.trimIndent()
            args += "%$digits%"
        }

        // The bounds are compared as text, which orders correctly only because nowIso writes a
        // fixed-width yyyy-MM-dd'T'HH:mm:ss. A date-only upper bound sorts before every timestamp
        // of that day, so that day's holds are excluded.
        if (!fromInclusive.isNullOrBlank()) {
            where += "h.created_at >= ?"
            args += fromInclusive
        }
        if (!toInclusive.isNullOrBlank()) {
            where += "h.created_at <= ?"
            args += toInclusive
        }

        // Prefix match on the id as text: "12" matches ids 12, 120 and 1234.
        val saleIdDigits = salesIdPrefix.filter(Char::isDigit)
        if (saleIdDigits.isNotEmpty()) {
            where += "CAST(h.id AS TEXT) LIKE ?"
            args += "$saleIdDigits%"
        }

        // Placeholders are positional, so each condition added to where must have its arguments
        // appended to args in the same order.
        val whereClause = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")

        val sql = """
            SELECT h.id, h.customer_display_name, c.phone_number, h.subtotal_cents, h.created_at, h.cart_items_json
            FROM held_sales h
            LEFT JOIN customers c
                ON c.person_id = h.customer_id AND h.customer_id > 0
            $whereClause
            ORDER BY h.created_at DESC
            """.trimIndent()

        // use closes the cursor even when an exception is thrown or the block returns early.
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            val result = ArrayList<HeldSaleRow>()
            val idIdx = cursor.getColumnIndexOrThrow("id")
            val nameIdx = cursor.getColumnIndexOrThrow("customer_display_name")
            val phoneIdx = cursor.getColumnIndexOrThrow("phone_number")
            val subtotalIdx = cursor.getColumnIndexOrThrow("subtotal_cents")
            val dateIdx = cursor.getColumnIndexOrThrow("created_at")
            val cartIdx = cursor.getColumnIndexOrThrow("cart_items_json")
            while (cursor.moveToNext()) {
                // itemCount is the number of stored lines, not the sum of their quantities, and an
                // unreadable cart counts as 0.
                val itemCount = parseCart(cursor.getString(cartIdx)).size
                result.add(
                    HeldSaleRow(
                        id = cursor.getLong(idIdx),
                        customerDisplayName = cursor.getString(nameIdx)?.takeIf { it.isNotBlank() },
                        customerPhone = cursor.getString(phoneIdx)?.takeIf { it.isNotBlank() },
                        subtotalCents = cursor.getLong(subtotalIdx),
                        createdAt = cursor.getString(dateIdx) ?: "",
                        itemCount = itemCount
                    )
                )
            }
            return result
        }
    }

    fun getHeldSaleDetail(db: SQLiteDatabase, id: Long): HeldSaleDetail? {
        db.rawQuery(
            """
            SELECT id, customer_id, customer_display_name, cart_items_json, subtotal_cents, created_at,
                   table_name, table_uuid
            FROM held_sales
            WHERE id = ?
            """.trimIndent(),
            arrayOf(id.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val customerIdIdx = cursor.getColumnIndexOrThrow("customer_id")
            // The isNull check keeps a stored NULL as null, because getInt would report it as 0.
            val customerId = if (cursor.isNull(customerIdIdx)) null else cursor.getInt(customerIdIdx)
            return HeldSaleDetail(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                customerId = customerId,
                customerDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("customer_display_name"))?.takeIf { it.isNotBlank() },
                cartItems = parseCart(cursor.getString(cursor.getColumnIndexOrThrow("cart_items_json"))),
                subtotalCents = cursor.getLong(cursor.getColumnIndexOrThrow("subtotal_cents")),
                createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at")) ?: "",
                tableName = cursor.getString(cursor.getColumnIndexOrThrow("table_name"))?.takeIf { it.isNotBlank() },
                tableUuid = cursor.getString(cursor.getColumnIndexOrThrow("table_uuid"))?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun deleteHeldSale(db: SQLiteDatabase, id: Long) {
        // Deleting an id that does not exist changes nothing and reports nothing.
        db.delete("held_sales", "id = ?", arrayOf(id.toString()))
    }

    /** Server sale id stored for the held sale; null if unset or not positive. */
    fun serverSaleId(db: SQLiteDatabase, id: Long): Int? {
        db.rawQuery("SELECT server_sale_id FROM held_sales WHERE id = ?", arrayOf(id.toString())).use { c ->
            if (!c.moveToFirst() || c.isNull(0)) return null
            val v = c.getInt(0)
            return v.takeIf { it > 0 }
        }
    }

    fun saveServerSaleId(db: SQLiteDatabase, id: Long, serverSaleId: Int) {
        val cv = ContentValues().apply { put("server_sale_id", serverSaleId) }
        // If no row has this id, nothing is written and no error is raised.
        db.update("held_sales", cv, "id = ?", arrayOf(id.toString()))
    }

    private fun cartPayload(cartItems: List<CartItem>): List<HeldCartItemJson> =
        cartItems
            .filter { it.ruleLineKind == RuleLineKind.NONE }
            .map {
                HeldCartItemJson(
                    item_id = it.itemId,
                    name = it.name,
                    item_number = it.itemNumber,
                    unit_price = it.unitPrice,
                    quantity = it.cashierQty(),
                    variation_id = it.variationId,
                    variation_name = it.variationName,
                    modifier_item_ids = it.modifierItemIds,
                    modifier_summary = it.modifierSummary,
                    description = it.description,
                    image_url = it.imageUrl,
                    discount_amount = it.discountAmount
                )
            }

    private fun holdValues(
        customerId: Int?,
        customerDisplayName: String?,
        cartJson: String,
        subtotalCents: Long,
        tableName: String?,
        tableUuid: String?
    ): ContentValues = ContentValues().apply {
        // Missing or blank name and table values are stored as NULL; readers also map blank text
        // to null, so both forms read back the same.
        if (customerId == null) putNull("customer_id") else put("customer_id", customerId)
        if (!customerDisplayName.isNullOrBlank()) {
            put("customer_display_name", customerDisplayName)
        } else {
            putNull("customer_display_name")
        }
        put("cart_items_json", cartJson)
        put("subtotal_cents", subtotalCents)
        val name = tableName?.trim()?.takeIf { it.isNotEmpty() }
        if (name == null) putNull("table_name") else put("table_name", name)
        val uuid = tableUuid?.trim()?.takeIf { it.isNotEmpty() }
        if (uuid == null) putNull("table_uuid") else put("table_uuid", uuid)
    }

    private fun parseCart(raw: String?): List<CartItem> {
        // Null, blank or malformed JSON gives an empty cart instead of throwing, so one bad row
        // cannot break the whole list.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            // Gson returns null for a JSON literal null, and the elvis turns that into an empty
            // list.
            val json: List<HeldCartItemJson> = gson.fromJson(raw, cartListType) ?: emptyList()
            json.map {
                CartItem(
                    itemId = it.item_id,
                    name = it.name,
                    itemNumber = it.item_number,
                    unitPrice = it.unit_price,
                    quantity = it.quantity,
                    variationId = it.variation_id,
                    variationName = it.variation_name,
                    modifierItemIds = it.modifier_item_ids,
                    modifierSummary = it.modifier_summary,
                    description = it.description,
                    imageUrl = it.image_url,
                    discountAmount = it.discount_amount
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    private fun nowIso(): String {
        // A new formatter is made on each call so no SimpleDateFormat, which is not thread-safe,
        // is shared. Locale.US keeps the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // The timestamp is device local time with no offset, so the filter bounds passed to
        // getHeldSales must use local time as well.
        fmt.timeZone = TimeZone.getDefault()
        return fmt.format(Date())
    }
}
