/*
 * Holds one delivery provider, where every field has a default value.
 */
package com.alravo.swpos.network

data class RestaurantDeliveryProviderDto(
    val name: String? = null,
    val image: String? = null,
    val uuid: String? = null,
    val status: Int = 0,
    val selected: Boolean? = null
)
