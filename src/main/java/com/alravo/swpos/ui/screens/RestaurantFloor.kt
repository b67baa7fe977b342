/*
 * Holds a floor's identifier and display name as an immutable value.
 */
package com.alravo.swpos.ui.screens

data class RestaurantFloor(val uuid: String, val name: String)
