/*
 * Body for closing a register, with per-key closing amounts and optional denomination counts.
 */
package com.alravo.swpos.network

data class RegisterCloseRequest(
    val register_id: Int,
    val employee_id: Int,
    val closing_amounts: Map<String, Double>,
    val notes: String? = null,
    val denoms: Map<String, Int>? = null
)
