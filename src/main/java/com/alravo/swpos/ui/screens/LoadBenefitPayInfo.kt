/*
 * Reads whether BenefitPay is enabled, together with the payment-type catalog.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.PaymentTypeOptions

/** Método de pago BenefitPay (si está activado) y catálogo de tipos de pago. */
suspend fun SettingViewModel.loadBenefitPayInfo(): Pair<Boolean, List<String>> {
    val db = dbHelper.readableDatabase
    // Any query exception counts as disabled, as do a missing row and a NULL value; only a nonzero
    // integer enables it.
    val benefitPay = try {
        db.rawQuery("SELECT benefitpay_enabled FROM settings WHERE id = 1", null)
            .use { c -> c.moveToFirst() && !c.isNull(0) && c.getInt(0) != 0 }
    } catch (_: Exception) {
        false
    }
    return benefitPay to PaymentTypeOptions.load(db)
}
