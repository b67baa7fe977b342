/*
 * Identifies a register by its id and name, together with its location id.
 */
package com.alravo.swpos.ui.screens

data class RegisterRow(
    val registerId: Int,
    val name: String,
    val locationId: Int,
)
