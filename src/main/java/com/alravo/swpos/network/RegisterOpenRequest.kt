/*
 * Opens a register with string-keyed starting amounts and optional denomination counts.
 */
package com.alravo.swpos.network

data class RegisterOpenRequest(
    val register_id: Int,
    val employee_id: Int,
    val opening_amounts: Map<String, Double>,
    val denoms: Map<String, Int>? = null
)
