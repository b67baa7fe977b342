/*
 * Refreshes currency formatting, stores the quick-pay item, then reads the company name from the
 * settings table.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.CurrencyFormat

internal suspend fun QuickSalesViewModel.loadCompanyName(): String {
    CurrencyFormat.refresh(dbHelper.readableDatabase)
    quickPayItem = ensureQuickPayItem()
    // Yields an empty string when row 1 is missing or its company value is null.
    return dbHelper.readableDatabase.rawQuery("SELECT company FROM settings WHERE id = 1", null).use { c ->
        if (c.moveToFirst()) c.getString(0) ?: "" else ""
    }
}
