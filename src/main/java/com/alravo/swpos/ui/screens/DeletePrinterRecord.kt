/*
 * Deletes a catalog printer by id through the printer repository, using the writable database.
 */
package com.alravo.swpos.ui.screens

suspend fun SettingViewModel.deletePrinterRecord(id: Long) = printerRepository.deletePrinter(dbHelper.writableDatabase, id)
