/*
 * Holds one order line with its name, detail, price and quantity.
 */
package com.alravo.swpos.network

data class RestaurantMenuOrderLine(
    val name: String = "",
    val detail: String = "",
    val price: Double = 0.0,
    val quantity: Int = 0
)
