package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.ReceiptPrinter

/** ¿Hay impresora configurada para imprimir? */
suspend fun SettingViewModel.restaurantPrintConfigured(): Boolean = ReceiptPrinter.isPrintConfigured(getApplication<Application>(), dbHelper.readableDatabase)
