/*
 * Carries one register drawer amount by payment type, with optional note.
 */
package com.alravo.swpos.network

data class RegisterDrawerRequest(
    val register_id: Int,
    val employee_id: Int,
    val payment_type: String,
    val amount: Double,
    val note: String? = null
)
