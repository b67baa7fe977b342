/*
 * Wraps the provider list, which defaults to empty when it is absent.
 */
package com.alravo.swpos.network

data class RestaurantDeliveryProvidersResponse(
    val delivery_providers: List<RestaurantDeliveryProviderDto> = emptyList()
)
