/*
 * Converts Double amounts to and from Long cents at 1000 per unit. roundForApi round-trips, so
 * 2.0006 becomes 2001 cents and then 2.001.
 */
package com.alravo.swpos.util

object Money {
    const val SCALE = 3
    private const val FACTOR = 1000.0

    /** Tutar → kuruş (3 ondalık). */
    fun toCents(amount: Double): Long = Math.round(amount * FACTOR)

    fun centsToDisplay(cents: Long): String = CurrencyFormat.format(cents)

    /** Kuruş → tutar. */
    fun centsToAmount(cents: Long): Double = cents / FACTOR

    /** API için tutarı üç ondalığa yuvarlar. */
    fun roundForApi(amount: Double): Double = centsToAmount(toCents(amount))
}
