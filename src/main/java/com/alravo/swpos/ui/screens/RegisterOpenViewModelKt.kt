/*
 * Converts register amounts between form text and numbers: parsing turns every field into a
 * payment-type map or rejects the whole form, and formatting writes values back with a dot
 * separator.
 */
@file:JvmName("RegisterOpenViewModelKt")

package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.util.Money
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Parses the per-method counted amounts. Returns the `payment_type → amount`
 * map when every field is a non-negative number, or null otherwise (caller
 * shows a validation error).
 */
internal fun parseRegisterAmounts(fields: List<RegisterAmountField>): Map<String, Double>? {
    val out = LinkedHashMap<String, Double>()
    for (field in fields) {
        // Trimmed input must parse in full, so " 12.5 " passes, but "12,5" or a blank field
        // rejects every amount.
        val value = field.input.trim().toDoubleOrNull() ?: return null
        if (value < 0) return null
        out[field.paymentType] = Money.roundForApi(value)
    }
    return out
}

/**
 * Formats a money-ish value at the configured currency decimals,
 * always with a dot so register amounts stay parseable.
 */
internal fun formatRegisterAmount(value: Double): String =
    "%.${CurrencyFormat.decimals.coerceAtLeast(0)}f".format(Locale.US, value)
