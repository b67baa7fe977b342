/*
 * Describes one employee entry; its image is optional and defaults to null.
 */
package com.alravo.swpos.ui.screens

data class EmployeeRow(
    val id: Int,
    val username: String,
    val hasPin: Boolean,
    val image: String? = null,
)
