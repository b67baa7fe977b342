/*
 * Reads and writes the restaurant printer catalog (table printers) and the category-to-printer
 * routing (table category_printers, one printer per category). Printers are listed by sort order,
 * then id. The single legacy printer from PrinterConfigStore is copied into the catalog once, as a
 * customer printer, when the catalog is still empty.
 */
package com.alravo.swpos.data

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

class PrinterRepository {

    /** True when at least one catalog printer has the details its type needs. */
    fun hasConfiguredPrinter(db: SQLiteDatabase): Boolean = listPrinters(db).any { it.isConfigured }

    /**
     * Copies the configured legacy printer into an empty catalog as a customer printer. A catalog
     * that already holds any printer, or an unconfigured store, leaves everything as it is.
     */
    fun migrateLegacyIfNeeded(db: SQLiteDatabase, store: PrinterConfigStore) {
        if (!store.isConfigured()) return
        if (DatabaseUtils.queryNumEntries(db, SwposDbHelper.TABLE_PRINTERS) > 0) return
        insertPrinter(
            db,
            LocalPrinter(
                name = LEGACY_PRINTER_NAME,
                type = store.getType(),
                ip = store.getIp(),
                port = store.getPort() ?: LocalPrinter.DEFAULT_PORT,
                btAddress = store.getBluetoothAddress(),
                isCustomerPrinter = true,
            ),
        )
    }

    fun listPrinters(db: SQLiteDatabase): List<LocalPrinter> = queryPrinters(db, null, null)

    fun getCustomerPrinters(db: SQLiteDatabase): List<LocalPrinter> =
        queryPrinters(db, "is_customer_printer = ?", arrayOf("1"))

    fun getPrinter(db: SQLiteDatabase, id: Long): LocalPrinter? =
        queryPrinters(db, "id = ?", arrayOf(id.toString())).firstOrNull()

    /** Category id to printer id, for every routed category. */
    fun categoryPrinterMap(db: SQLiteDatabase): Map<Int, Long> =
        db.rawQuery("SELECT category_id, printer_id FROM ${SwposDbHelper.TABLE_CATEGORY_PRINTERS}", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getInt(0), c.getLong(1)) }
        }

    /** Every category, by name, with its printer id or null when it is not routed. */
    fun listCategoryAssignments(db: SQLiteDatabase): List<CategoryPrinterAssignment> =
        db.rawQuery(
            "SELECT c.id, c.name, cp.printer_id FROM ${SwposDbHelper.TABLE_CATEGORIES} c " +
                "LEFT JOIN ${SwposDbHelper.TABLE_CATEGORY_PRINTERS} cp ON cp.category_id = c.id " +
                "ORDER BY c.name COLLATE NOCASE, c.id",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(CategoryPrinterAssignment(c.getInt(0), c.getString(1).orEmpty(), if (c.isNull(2)) null else c.getLong(2)))
                }
            }
        }

    /** Returns the new row id, or -1 when the insert fails. */
    fun insertPrinter(db: SQLiteDatabase, printer: LocalPrinter): Long =
        db.insert(SwposDbHelper.TABLE_PRINTERS, null, values(printer))

    /** Returns the number of rows changed (0 when the id is unknown). */
    fun updatePrinter(db: SQLiteDatabase, printer: LocalPrinter): Int =
        db.update(SwposDbHelper.TABLE_PRINTERS, values(printer), "id = ?", arrayOf(printer.id.toString()))

    /** Deletes the printer and the category routes that pointed at it, in one transaction. */
    fun deletePrinter(db: SQLiteDatabase, id: Long) {
        val args = arrayOf(id.toString())
        db.beginTransaction()
        try {
            db.delete(SwposDbHelper.TABLE_CATEGORY_PRINTERS, "printer_id = ?", args)
            db.delete(SwposDbHelper.TABLE_PRINTERS, "id = ?", args)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Routes the category to the printer; a null printer id removes the route. */
    fun setCategoryPrinter(db: SQLiteDatabase, categoryId: Int, printerId: Long?) {
        if (printerId == null) {
            db.delete(SwposDbHelper.TABLE_CATEGORY_PRINTERS, "category_id = ?", arrayOf(categoryId.toString()))
        } else {
            val values = ContentValues().apply {
                put("category_id", categoryId)
                put("printer_id", printerId)
            }
            db.insertWithOnConflict(SwposDbHelper.TABLE_CATEGORY_PRINTERS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun queryPrinters(db: SQLiteDatabase, selection: String?, args: Array<String>?): List<LocalPrinter> =
        db.query(
            SwposDbHelper.TABLE_PRINTERS,
            arrayOf("id", "name", "type", "ip", "port", "bt_address", "bt_name", "is_customer_printer", "sort_order"),
            selection, args, null, null, "sort_order, id",
        ).use { c -> buildList { while (c.moveToNext()) add(readPrinter(c)) } }

    private fun readPrinter(c: Cursor) = LocalPrinter(
        id = c.getLong(0),
        name = c.getString(1).orEmpty(),
        type = c.getString(2).orEmpty(),
        ip = c.getString(3),
        port = if (c.isNull(4)) LocalPrinter.DEFAULT_PORT else c.getInt(4),
        btAddress = c.getString(5),
        btName = c.getString(6),
        isCustomerPrinter = c.getInt(7) != 0,
        sortOrder = c.getInt(8),
    )

    /** The id is left out, so inserts get a fresh one and updates keep theirs. */
    private fun values(printer: LocalPrinter) = ContentValues().apply {
        put("name", printer.name)
        put("type", printer.type)
        put("ip", printer.ip)
        put("port", printer.port)
        put("bt_address", printer.btAddress)
        put("bt_name", printer.btName)
        put("is_customer_printer", if (printer.isCustomerPrinter) 1 else 0)
        put("sort_order", printer.sortOrder)
    }

    private companion object {
        const val LEGACY_PRINTER_NAME = "Receipt printer"
    }
}
