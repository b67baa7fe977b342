/*
 * Builds the VswApi client for one subdomain, logging errors through ApiErrorLogInterceptor and
 * parsing JSON with the shared VswGson instance.
 */
package com.alravo.swpos.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {
    fun create(subdomain: String): VswApi {
        val client = OkHttpClient.Builder()
            .addInterceptor(ServerDateInterceptor())
            .addInterceptor(ApiErrorLogInterceptor())
            .build()
        // The subdomain is trimmed so stray whitespace cannot break the host, and the base URL
        // ends in a slash, as Retrofit requires.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("swpos.backend.host", "https://%s.pos-backend.example").format(subdomain.trim()) + "/api/vsw/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(VswGson.instance))
            .build()
            .create(VswApi::class.java)
    }

    /**
     * Returns the v1 sales address as a string on the same trimmed host.
     */
    fun v1SalesUrl(subdomain: String): String =
        System.getProperty("swpos.backend.host", "https://%s.pos-backend.example").format(subdomain.trim()) + "/api/v1/sales"
}
