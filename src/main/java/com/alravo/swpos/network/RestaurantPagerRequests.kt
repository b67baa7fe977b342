/*
 * Bodies of the pager calls: create a pager for a number, then mark it ready or done by its client
 * token.
 */
package com.alravo.swpos.network

data class RestaurantPagerRequest(
    val res_uuid: String,
    val number: String,
    val client_token: String
)

data class RestaurantPagerReadyRequest(
    val res_uuid: String,
    val client_token: String
)

data class RestaurantPagerDoneRequest(
    val res_uuid: String,
    val client_token: String
)
