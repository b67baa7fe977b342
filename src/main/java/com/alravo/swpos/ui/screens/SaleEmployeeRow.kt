package com.alravo.swpos.ui.screens

/** Empleado para la lista de ventas. */
data class SaleEmployeeRow(
    val id: Int,
    val username: String,
    val image: String?,
)
