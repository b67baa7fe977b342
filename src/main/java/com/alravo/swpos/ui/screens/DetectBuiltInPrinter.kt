package com.alravo.swpos.ui.screens

import android.app.Application
import com.alravo.swpos.printer.BuiltInPrinter
import com.alravo.swpos.printer.BuiltInPrinterInfo

// ── Impresora integrada ──────────────────────────────────────────────────────

/** Auto-detección de la impresora integrada. */
suspend fun SettingViewModel.detectBuiltInPrinter(): BuiltInPrinterInfo? = BuiltInPrinter.detect(getApplication<Application>())
