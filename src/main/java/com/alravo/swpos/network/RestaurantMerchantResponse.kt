/*
 * Carries a single merchant uuid as a one-field data class.
 */
package com.alravo.swpos.network

data class RestaurantMerchantResponse(
    val uuid: String = ""
)
