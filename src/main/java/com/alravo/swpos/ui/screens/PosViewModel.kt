/*
 * Converts between payment digits typed by the user, numeric amounts and display strings, using
 * the currency's decimal count, and reads optional columns from a Cursor. Typed digits are treated
 * as minor units. formatPaymentInput turns an amount back into the digit string that
 * rawDigitsToAmount and formatRawPaymentDigits read.
 */
package com.alravo.swpos.ui.screens

import android.database.Cursor
import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.util.Money
import kotlin.math.pow

internal const val CATEGORY_ALL_ID = -1

internal const val PAYMENT_EPSILON = 0.0005

internal const val DEFAULT_PAYMENT_TYPE = "cash"

/**
 * The check ignores case, so any casing of "cash" or "common_cash" counts.
 */
internal fun isCashTender(type: String): Boolean =
    type.equals("cash", ignoreCase = true) ||
        type.equals("Cash", ignoreCase = true) ||
        type.equals("common_cash", ignoreCase = true)

/**
 * Non-digit characters are dropped; the remaining digits are read as minor units
 * of the currency's decimal setting (e.g. "1234" with 2 decimals => 12.34).
 * */
internal fun rawDigitsToAmount(digits: String): Double {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    // No digits, or more digits than fit in a Long, give 0.
    val value = digits.filter { it.isDigit() }.toLongOrNull() ?: 0L
    if (decimals == 0) return value.toDouble()
    return value.toDouble() / 10.0.pow(decimals)
}

internal fun formatRawPaymentDigits(digits: String): String {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    val clean = digits.filter { it.isDigit() }
    if (decimals == 0) return clean.trimStart('0').ifEmpty { "0" }
    // Padding handles input shorter than one whole unit: with 2 decimals, "5" becomes "05", which
    // formats as "0.05".
    val padded = clean.padStart(decimals, '0')
    val intPart = padded.dropLast(decimals).trimStart('0').ifEmpty { "0" }
    val fracPart = padded.takeLast(decimals)
    return "$intPart.$fracPart"
}

/**
 * A missing column, an SQL NULL, or a value of zero or less all give null.
 */
private fun Cursor.positiveInt(column: String): Int? {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return null
    return getInt(idx).takeIf { it > 0 }
}

private fun Cursor.optionalDouble(column: String): Double? {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return null
    return getDouble(idx)
}

/**
 * Missing or NULL text comes back as an empty string, never null.
 */
private fun Cursor.optionalText(column: String): String {
    val idx = getColumnIndex(column)
    if (idx < 0 || isNull(idx)) return ""
    return getString(idx).orEmpty()
}

internal fun roundMoney(amount: Double): Double = Money.roundForApi(amount)

internal fun formatPaymentInput(amount: Double): String {
    val decimals = CurrencyFormat.decimals.coerceAtLeast(0)
    // For example, 12.34 with 2 decimals gives "1234". Zero or negative amounts give an empty
    // string.
    val minorValue = Math.round(amount * 10.0.pow(decimals))
    return if (minorValue <= 0) "" else minorValue.toString()
}
