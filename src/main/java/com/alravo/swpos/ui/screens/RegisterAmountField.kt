package com.alravo.swpos.ui.screens

/** Per-payment-type amount entry for the register form. */
data class RegisterAmountField(
    val paymentType: String,
    val label: String,
    val input: String,
    val previous: Double = 0.0,
    val openAmount: Double = 0.0,
    val sales: Double = 0.0,
    val additions: Double = 0.0,
    val subtractions: Double = 0.0,
    val expected: Double = 0.0,
)
