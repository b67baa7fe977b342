/*
 * Reports whether store accounts are enabled, read from the readable database.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.isStoreAccountsEnabled(): Boolean {
    val db = dbHelper.readableDatabase
    return loadStoreAccountsEnabled(db)
}
