/*
 * One payment entry, where tendered defaults to the amount unless given.
 */
package com.alravo.swpos.ui.screens

data class PaymentLine(val type: String, val amount: Double, val tendered: Double = amount)
