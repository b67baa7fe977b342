/*
 * Builds the general-info screen model from the cached logo path, restaurant mode, the printer
 * catalog with category assignments, and company settings read in one query.
 */
package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.data.CompanyLogoStore
import com.alravo.swpos.data.RestaurantSettings

// ── Información general ──────────────────────────────────────────────────────

suspend fun SettingViewModel.loadGeneralInfo(): SettingViewModel.GeneralInfo {
    val db = dbHelper.writableDatabase
    // Descarga el logo de la empresa si hace falta y devuelve su ruta en caché.
    val logoPath = CompanyLogoStore.ensureDownloaded(getApplication<Application>(), db)
    // ¿Vertical restaurante?
    val restaurant = RestaurantSettings.isRestaurant(db)
    // Catálogo de impresoras: importa el legacy si hace falta.
    if (restaurant) printerRepository.migrateLegacyIfNeeded(db, printerStore)
    // Both lists are read after the migration step so they reflect its result; non-restaurant
    // setups get empty lists.
    val printers = if (restaurant) printerRepository.listPrinters(db) else emptyList()
    val assignments = if (restaurant) printerRepository.listCategoryAssignments(db) else emptyList()
    // A SELECT made only of scalar subqueries always returns exactly one row, with NULL for any
    // missing settings row, subscription row or value; for subscription, whichever row LIMIT 1
    // picks is used, with no ordering.
    db.rawQuery(
        "SELECT\n" +
            "    (SELECT company FROM settings WHERE id = 1) AS company,\n" +
            "    (SELECT expire_date FROM subscription LIMIT 1) AS expire_date,\n" +
            "    (SELECT return_policy FROM settings WHERE id = 1) AS return_policy",
        null,
    ).use { c ->
        val info = if (c.moveToFirst()) {
            // Every NULL column and a null logo path become empty strings, so the model never
            // holds nulls.
            SettingViewModel.GeneralInfo(
                companyName = c.getString(0) ?: "",
                expireDate = if (c.isNull(1)) "" else c.getString(1) ?: "",
                logoPath = logoPath ?: "",
                returnPolicy = if (c.isNull(2)) "" else c.getString(2) ?: "",
                restaurantMode = restaurant,
                printers = printers,
                categoryPrinters = assignments,
            )
        } else {
            // An empty cursor keeps the logo, mode and printer data and blanks only the text
            // fields.
            SettingViewModel.GeneralInfo(
                companyName = "",
                expireDate = "",
                logoPath = logoPath ?: "",
                returnPolicy = "",
                restaurantMode = restaurant,
                printers = printers,
                categoryPrinters = assignments,
            )
        }
        // Returning from inside use still closes the cursor first.
        return info
    }
}
