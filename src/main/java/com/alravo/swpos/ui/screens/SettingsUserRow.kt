/*
 * Holds one settings user row: identity, optional image and two flags.
 */
package com.alravo.swpos.ui.screens

data class SettingsUserRow(
    val id: Int,
    val username: String,
    val image: String?,
    val hasPin: Boolean,
    val disableHoldSales: Boolean,
)
