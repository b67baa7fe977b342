/*
 * Builds the restaurant service clients: RestaurantApi for one store's subdomain and the central
 * RestaurantCatalogApi. Every response's Date header feeds ServerClock.
 */
package com.alravo.swpos.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestaurantRetrofit {
    /**
     * One OkHttpClient, built on first use, serves every Retrofit instance made here, so both APIs
     * share its interceptors and connection pool.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ServerDateInterceptor())
            .addInterceptor(ApiErrorLogInterceptor())
            .build()
    }

    fun create(subdomain: String): RestaurantApi =
        build(System.getProperty("swpos.restaurant.url", "https://%s.pos-restaurant.example/api/").format(subdomain.trim()))
            .create(RestaurantApi::class.java)

    /**
     * The central URL takes no subdomain; the property swpos.central.url overrides it.
     */
    fun createCatalog(): RestaurantCatalogApi =
        build(System.getProperty("swpos.central.url", "https://central.pos-restaurant.example/api/"))
            .create(RestaurantCatalogApi::class.java)

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so an override must keep the
     * trailing slash.
     */
    private fun build(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(VswGson.instance))
        .build()
}
