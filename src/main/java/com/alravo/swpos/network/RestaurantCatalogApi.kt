/*
 * Declares the Retrofit endpoints the POS uses to sync restaurant catalog data and manage pagers
 * and push tokens. Each call is a suspend function that sends the X-Api-Key header. Each returns a
 * Response wrapper, so HTTP error statuses come back as values for the caller to check with
 * isSuccessful rather than being thrown. Read calls are scoped by the res_uuid query parameter.
 * Writes carry their identifiers in a request body. Paths are relative, so they resolve against
 * the base URL of the Retrofit instance that builds this interface.
 */
package com.alravo.swpos.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RestaurantCatalogApi {
    /**
     * Only the Accept header is fixed here, and the API key must be supplied on every call.
     */
    @Headers("Accept: application/json")
    @GET("sync/floors")
    suspend fun getFloors(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantFloorsResponse>

    @Headers("Accept: application/json")
    @GET("sync/tables")
    suspend fun getTables(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantTablesResponse>

    @Headers("Accept: application/json")
    @GET("sync/order-types")
    suspend fun getOrderTypes(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantOrderTypesResponse>

    /**
     * Lists the menu orders for a restaurant, and getMenuOrder fetches one by its path uuid.
     */
    @Headers("Accept: application/json")
    @GET("sync/orders")
    suspend fun getMenuOrders(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantMenuOrdersResponse>

    @Headers("Accept: application/json")
    @GET("sync/orders/{uuid}")
    suspend fun getMenuOrder(
        @Header("X-Api-Key") apiKey: String,
        @Path("uuid") uuid: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantMenuOrderResponse>

    /**
     * Sends no body, so the order uuid and res_uuid in the URL are the only inputs, and the
     * approved order is returned.
     */
    @Headers("Accept: application/json")
    @POST("sync/orders/{uuid}/approve")
    suspend fun approveMenuOrder(
        @Header("X-Api-Key") apiKey: String,
        @Path("uuid") uuid: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantMenuOrderResponse>

    @Headers("Accept: application/json")
    @GET("sync/delivery-providers")
    suspend fun getDeliveryProviders(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String
    ): Response<RestaurantDeliveryProvidersResponse>

    /**
     * Retrofit drops a null query value, so with no clientToken the request carries only res_uuid.
     * The body is returned raw for the caller to parse.
     */
    @Headers("Accept: application/json")
    @GET("sync/pagers")
    suspend fun getPagers(
        @Header("X-Api-Key") apiKey: String,
        @Query("res_uuid") resUuid: String,
        @Query("client_token") clientToken: String? = null
    ): Response<ResponseBody>

    /**
     * Keyed by merchant_uuid rather than res_uuid, and it returns the single setting named by key.
     */
    @Headers("Accept: application/json")
    @GET("sync/settings")
    suspend fun getSetting(
        @Header("X-Api-Key") apiKey: String,
        @Query("merchant_uuid") merchantUuid: String,
        @Query("key") key: String
    ): Response<RestaurantSettingResponse>

    /**
     * The create, ready and done pager calls differ only in path and request type, and all share
     * RestaurantPagerResponse.
     */
    @Headers("Accept: application/json")
    @POST("sync/pagers")
    suspend fun createPager(
        @Header("X-Api-Key") apiKey: String,
        @Body body: RestaurantPagerRequest
    ): Response<RestaurantPagerResponse>

    @Headers("Accept: application/json")
    @POST("sync/pagers/ready")
    suspend fun markPagerReady(
        @Header("X-Api-Key") apiKey: String,
        @Body body: RestaurantPagerReadyRequest
    ): Response<RestaurantPagerResponse>

    @Headers("Accept: application/json")
    @POST("sync/pagers/done")
    suspend fun markPagerDone(
        @Header("X-Api-Key") apiKey: String,
        @Body body: RestaurantPagerDoneRequest
    ): Response<RestaurantPagerResponse>

    @Headers("Accept: application/json")
    @POST("sync/pos-push-tokens")
    suspend fun upsertPosPushToken(
        @Header("X-Api-Key") apiKey: String,
        @Body body: PosPushTokenRequest
    ): Response<ResponseBody>

    /**
     * Retrofit's DELETE annotation cannot take a body, so the generic HTTP form with hasBody set
     * is used to send the token payload.
     */
    @Headers("Accept: application/json")
    @HTTP(method = "DELETE", path = "sync/pos-push-tokens", hasBody = true)
    suspend fun deletePosPushToken(
        @Header("X-Api-Key") apiKey: String,
        @Body body: PosPushTokenDeleteRequest
    ): Response<ResponseBody>
}
