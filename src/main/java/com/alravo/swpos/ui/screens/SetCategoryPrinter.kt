package com.alravo.swpos.ui.screens

/** Asigna la impresora [printerId] a la categoría [categoryId]. */
suspend fun SettingViewModel.setCategoryPrinter(categoryId: Int, printerId: Long?) = printerRepository.setCategoryPrinter(dbHelper.writableDatabase, categoryId, printerId)
