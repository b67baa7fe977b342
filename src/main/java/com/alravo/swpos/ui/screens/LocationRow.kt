/*
 * Pairs a location's numeric id with its display name.
 */
package com.alravo.swpos.ui.screens

data class LocationRow(
    val locationId: Int,
    val name: String,
)
