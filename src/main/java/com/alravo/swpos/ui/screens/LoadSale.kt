/*
 * Fetches the sale with the given local id from the readable database.
 */
package com.alravo.swpos.ui.screens

internal suspend fun QuickSalesViewModel.loadSale(localId: Long) = salesRepository.getSale(dbHelper.readableDatabase, localId)
