/*
 * Payment type and amount pair, where every field has a default.
 */
package com.alravo.swpos.ui.screens

data class PaymentLineDto(val payment_type: String = "", val amount: Double = 0.0)
