/*
 * Holds one restaurant menu order as a data class: its table and location, order and payment
 * status, order lines, money totals and customer delivery details.
 */
package com.alravo.swpos.network

/**
 * Every property has a default, so an instance can be built with no arguments; lines start as an
 * empty list and amounts start at zero.
 */
data class RestaurantMenuOrderResponse(
    val uuid: String = "",
    val table_name: String? = null,
    val table_uuid: String? = null,
    val location_name: String? = null,
    val datetime: String? = null,
    val order_status: String = "",
    val payment_status: String = "",
    val lines: List<RestaurantMenuOrderLine> = emptyList(),
    val subtotal: Double = 0.0,
    val delivery: Double = 0.0,
    val total: Double = 0.0,
    val customer_name: String? = null,
    val customer_phone: String? = null,
    val customer_street: String? = null,
    val customer_apartment: String? = null,
    val customer_time: String? = null,
    val payment: String? = null,
    val order_type: String? = null
)
