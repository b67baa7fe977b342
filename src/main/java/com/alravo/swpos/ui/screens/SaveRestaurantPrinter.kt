/*
 * Saves a catalog printer, choosing insert or update by its id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.LocalPrinter

/** Crea (id <= 0) o actualiza (id > 0) la impresora del catálogo. */
suspend fun SettingViewModel.saveRestaurantPrinter(printer: LocalPrinter): Any {
    val db = dbHelper.writableDatabase
    // An id of zero or any negative value inserts; whichever call runs, its result is returned as
    // Any.
    return if (printer.id > 0L) printerRepository.updatePrinter(db, printer) else printerRepository.insertPrinter(db, printer)
}
