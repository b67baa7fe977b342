/*
 * Retrofit sync calls for restaurant tables and merchant data; each call suspends and sends the
 * API key in the X-Api-Key header.
 */
package com.alravo.swpos.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

/**
 * Restaurant sync API for merchant and tables.
 */
interface RestaurantApi {
    /**
     * Each call returns a Response, so callers check the status before reading the body.
     */
    @Headers("Accept: application/json")
    @GET("sync/tables")
    suspend fun getTables(
        @Header("X-Api-Key") apiKey: String,
    ): Response<RestaurantTablesResponse>

    @Headers("Accept: application/json")
    @GET("sync/merchants")
    suspend fun getMerchant(
        @Header("X-Api-Key") apiKey: String,
    ): Response<RestaurantMerchantResponse>
}
