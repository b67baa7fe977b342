package com.alravo.swpos.printer

import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alravo.swpos.data.ItemOptionsStore
import com.alravo.swpos.data.LocalSalesRepository
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.network.SaleCartItemDto
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

// Builds the kitchen tickets for a saved sale by joining the cart snapshot
// with the local master tables and the category->printer mapping.
object KitchenTicketRepository {

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic List<SaleCartItemDto> type, so Gson builds typed DTOs from
     * the stored cart JSON rather than untyped maps.
     */
    private val cartType: Type = object : TypeToken<List<SaleCartItemDto>>() {}.type
    private val printers = PrinterRepository()

    /**
     * Returns one [KitchenTicketData] per distinct printer that any of the sale's
     * kitchen items routes to, in cart order within each ticket. Empty if no mapped
     * categories, no printers configured, or no kitchen items.
     */
    fun buildTickets(db: SQLiteDatabase, localSaleId: Long): List<KitchenTicketData> {
        // A missing sale, cart JSON that fails to parse, or JSON that decodes to null all give an
        // empty cart, so the method returns an empty list instead of throwing.
        val sale = LocalSalesRepository().getSale(db, localSaleId) ?: return emptyList()
        val cart: List<SaleCartItemDto> = try {
            gson.fromJson(sale.cartItemsJson, cartType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        if (cart.isEmpty()) return emptyList()

        // The map is keyed by category id, and each cart line is routed through its item's
        // category below, so with no mappings no line could reach a printer.
        val categoryToPrinter = printers.categoryPrinterMap(db)
        if (categoryToPrinter.isEmpty()) return emptyList()

        val company = loadCompany(db)
        val employeeName = loadEmployeeUsername(db, sale.employeeId)
        val refDate = formatReceiptDateTime(sale.createdAt)
        val location = loadLocationName(db, sale.locationId)?.takeIf { it.isNotBlank() }
        val register = loadRegister(db, sale.registerId)
        val registerName = register?.name?.takeIf { !it.isNullOrBlank() }
        // Blank or missing parts are dropped before joining: location "Main" with no register name
        // gives "Main", both give "Main - Bar", and neither gives "".
        val locationRegister = listOfNotNull(location, registerName).joinToString(" - ")
        // A missing register row or a terminal id of zero or less falls back to the sale's
        // register id; terminal 3 with sale id 42 gives reference "3-42".
        val terminal = register?.terminalId?.takeIf { it > 0 } ?: sale.registerId
        val refNo = "$terminal-${sale.id}"

        // Local holder that keeps each rendered line with its printer and category label, so that
        // grouping happens only after all per-item lookups are done.
        data class SoftLine(val printerId: Long, val categoryId: Int, val categoryName: String, val line: KitchenTicketLine)

        val soft = cart.mapNotNull { l ->
            val item = loadItem(db, l.item_id) ?: return@mapNotNull null
            val catId = item.categoryId?.takeIf { it > 0 } ?: return@mapNotNull null // uncategorized -> not a kitchen item
            val printerId = categoryToPrinter[catId] ?: return@mapNotNull null // unmapped -> no ticket
            /**
             * Only the first element of the variation info is used as the label; a null result
             * leaves the variation empty.
             */
            val variation = ItemOptionsStore.variationInfo(db, l.variation_id)
            SoftLine(
                printerId = printerId,
                categoryId = catId,
                categoryName = item.categoryName.orEmpty().ifBlank { "Category $catId" },
                line = KitchenTicketLine(
                    name = item.name?.takeIf { it.isNotBlank() } ?: "Item ${l.item_id}",
                    quantity = l.quantity,
                    variationName = variation?.first ?: "",
                    modifierLines = ItemOptionsStore.modifierLines(db, l.item_id, l.modifier_item_ids.orEmpty()),
                    categoryName = item.categoryName.orEmpty(),
                ),
            )
        }
        // Reached when every cart line was an unknown item, uncategorized or in an unmapped
        // category.
        if (soft.isEmpty()) return emptyList()

        // Split into one ticket per printer, in the order printers are first seen;
        // printers that are missing or not configured are skipped.
        val grouped = soft.groupBy { it.printerId }
        val out = mutableListOf<KitchenTicketData>()
        for ((printerId, group) in grouped) {
            // A printer that cannot be loaded or is not configured drops its whole group, and
            // those lines are not sent to any other printer.
            val printer = printers.getPrinter(db, printerId)?.takeIf { it.isConfigured } ?: continue
            // The header lists each distinct category label in the group once, e.g. "Grill,
            // Salads" when two categories share one printer.
            out += KitchenTicketData(
                companyName = company,
                locationRegisterLine = locationRegister,
                saleIdDisplay = refNo,
                formattedDateTime = refDate,
                employeeUsername = employeeName,
                categoryLabel = group.map { it.categoryName }.distinct().joinToString(", "),
                lineItems = group.map { it.line },
                printer = printer,
            )
        }
        // Can be empty even when kitchen lines exist, if every mapped printer was skipped.
        return out
    }

    /**
     * Like the other loaders, query errors are swallowed and an empty or null value is returned,
     * so a missing row or table only blanks part of the ticket header.
     */
    private fun loadCompany(db: SQLiteDatabase): String {
        return try {
            // Only the settings row with id 1 is read.
            db.rawQuery("SELECT company FROM settings WHERE id = 1", null).use { c ->
                if (c.moveToFirst()) c.getString(0).orEmpty() else ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    private fun loadLocationName(db: SQLiteDatabase, locationId: Int): String? {
        return try {
            db.rawQuery(
                "SELECT name FROM locations WHERE location_id = ?",
                arrayOf(locationId.toString()),
            ).use { c -> if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadRegister(db: SQLiteDatabase, registerId: Int): RegisterInfo? {
        return try {
            // A NULL terminal_id becomes a null terminalId, which buildTickets treats the same as
            // a non-positive one.
            db.rawQuery(
                "SELECT name, terminal_id\nFROM registers\nWHERE register_id = ?",
                arrayOf(registerId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) null else RegisterInfo(
                    name = c.getString(0)?.takeIf { it.isNotBlank() },
                    terminalId = if (c.isNull(1)) null else c.getInt(1),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns "" when no employee row matches or the username is NULL.
     */
    private fun loadEmployeeUsername(db: SQLiteDatabase, employeeId: Int): String {
        return try {
            db.rawQuery(
                "SELECT username FROM employees WHERE id = ?",
                arrayOf(employeeId.toString()),
            ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else "" }
        } catch (e: Exception) {
            ""
        }
    }

    private data class ItemInfo(val name: String?, val categoryId: Int?, val categoryName: String?)
    private data class RegisterInfo(val name: String?, val terminalId: Int?)

    private fun loadItem(db: SQLiteDatabase, itemId: Int): ItemInfo? {
        return try {
            // The LEFT JOIN keeps items whose category row is missing; categoryName is then null
            // while categoryId can still be positive, and buildTickets labels such lines "Category
            // N".
            db.rawQuery(
                "SELECT i.name, i.category_id, c.name\n" +
                    "FROM items i\n" +
                    "LEFT JOIN categories c ON c.id = i.category_id\n" +
                    "WHERE i.item_id = ?",
                arrayOf(itemId.toString()),
            ).use { c ->
                if (!c.moveToFirst()) null else ItemInfo(
                    name = c.getString(0),
                    categoryId = if (c.isNull(1)) null else c.getInt(1),
                    categoryName = c.getString(2)?.takeIf { it.isNotBlank() },
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    // DD-MM-YYYY hh:mm am/pm; returns the input unchanged if it can't be parsed.
    private fun formatReceiptDateTime(raw: String): String {
        return try {
            // Expects local date-time text with a 'T' separator and seconds, without a zone;
            // DateFormat.parse reads from the start and ignores any trailing text, such as
            // fractional seconds.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val date = parser.parse(raw) ?: return raw
            // An hour of 13 is rendered as "01" with "PM", which the replaces lower-case to "pm",
            // e.g. "01:05 pm".
            SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(date)
                .replace("AM", "am").replace("PM", "pm")
        } catch (e: Exception) {
            // Text that does not match the pattern is returned as stored, so the ticket still
            // shows a date.
            raw
        }
    }
}
