/*
 * Holds the currency symbol and decimal count read from settings row 1 and formats Long cent
 * values with them.
 */
package com.alravo.swpos.util

import android.database.sqlite.SQLiteDatabase
import java.util.Locale

/**
 * Ayarlardaki para birimi sembolü ve ondalık hanesiyle tutarları biçimlendirir.
 */
object CurrencyFormat {
    var symbol: String = "$"
    var decimals: Int = 2

    fun refresh(db: SQLiteDatabase) {
        // Any query failure leaves the current symbol and decimals unchanged.
        try {
            db.rawQuery(
                "SELECT currency_symbol, number_of_decimals\nFROM settings\nWHERE id = 1",
                null,
            ).use { c ->
                if (!c.moveToFirst()) return
                // A null or blank symbol keeps the previous one, and a negative decimal count
                // becomes 0.
                c.getString(0)?.takeIf { it.isNotBlank() }?.let { symbol = it }
                if (!c.isNull(1)) decimals = c.getInt(1).coerceAtLeast(0)
            }
        } catch (_: Exception) {
        }
    }

    /** Tutarı ayar ondalık hanesiyle (en az Money.SCALE) metne çevirir (sembol yok). */
    fun formatAmount(cents: Long): String {
        val amount = Money.centsToAmount(cents)
        // Never fewer than three decimals: with decimals 2 the scale is 3, so 12345 cents formats
        // as 12.345.
        val scale  = maxOf(decimals.coerceAtLeast(0), Money.SCALE)
        return String.format(Locale.US, "%.${scale}f", amount)
    }

    fun withSymbol(amount: String): String {
        val s = symbol.trim()
        // An empty symbol gives the bare amount. Otherwise the symbol and the amount are joined by
        // a space.
        return if (s.isEmpty()) amount else "$s $amount"
    }

    fun format(cents: Long): String = withSymbol(formatAmount(cents))
}
