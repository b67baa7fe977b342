/*
 * Returns restaurant mode with the printer catalog and category assignments, matching the
 * restaurant data loadGeneralInfo collects.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CategoryPrinterAssignment
import com.alravo.swpos.data.LocalPrinter
import com.alravo.swpos.data.RestaurantSettings

/** ¿Vertical restaurante? + catálogo de impresoras y asignaciones. */
suspend fun SettingViewModel.loadRestaurantPrinterData(): Triple<Boolean, List<LocalPrinter>, List<CategoryPrinterAssignment>> {
    val db = dbHelper.writableDatabase
    val restaurant = RestaurantSettings.isRestaurant(db)
    // Migration runs before either list is read; outside restaurant mode it is skipped and both
    // lists are empty.
    if (restaurant) printerRepository.migrateLegacyIfNeeded(db, printerStore)
    return Triple(
        restaurant,
        if (restaurant) printerRepository.listPrinters(db) else emptyList(),
        if (restaurant) printerRepository.listCategoryAssignments(db) else emptyList(),
    )
}
