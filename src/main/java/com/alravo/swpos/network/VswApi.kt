/*
 * Declares the Retrofit client for the POS backend as suspend functions covering registers,
 * customers, employees, catalog data, settings, sales and BenefitPay checkout. Every call sends
 * the key in the x-api-key header. Every call returns Response<T>, so an HTTP error status arrives
 * as a result the caller must check with isSuccessful, while a network failure still throws from
 * the suspend call. List endpoints page with limit and offset. Most paths are relative to the
 * Retrofit base URL.
 */
package com.alravo.swpos.network

import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface VswApi {
    /**
     * All four drawer operations (open, add, subtract, close) return the resulting
     * RegisterStatusDto, so the caller can refresh drawer state from each reply without a separate
     * status call.
     */
    @POST("registers/open")
    suspend fun openRegister(
        @Header("x-api-key") apiKey: String,
        @Body body: RegisterOpenRequest
    ): Response<RegisterStatusDto>

    /**
     * Add and subtract send the same RegisterDrawerRequest body; only the path decides whether the
     * amount goes into or out of the drawer.
     */
    @POST("registers/add")
    suspend fun addRegisterAmount(
        @Header("x-api-key") apiKey: String,
        @Body body: RegisterDrawerRequest
    ): Response<RegisterStatusDto>

    @POST("registers/subtract")
    suspend fun subtractRegisterAmount(
        @Header("x-api-key") apiKey: String,
        @Body body: RegisterDrawerRequest
    ): Response<RegisterStatusDto>

    @POST("registers/close")
    suspend fun closeRegister(
        @Header("x-api-key") apiKey: String,
        @Body body: RegisterCloseRequest
    ): Response<RegisterStatusDto>

    @GET("registers/status")
    suspend fun getRegisterStatus(
        @Header("x-api-key") apiKey: String,
        @Query("register_id") registerId: Int
    ): Response<RegisterStatusDto>

    /**
     * offset counts records, not pages: with limit=50, offset=100 requests records 101 to 150. The
     * other paged lists follow the same rule.
     */
    @GET("registers")
    suspend fun getRegisters(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<RegisterDto>>

    @POST("customers")
    suspend fun createCustomer(
        @Header("x-api-key") apiKey: String,
        @Body body: CustomerWriteRequest
    ): Response<CustomerDto>

    /**
     * Update uses POST rather than PUT and reuses the create body; personId is URL-encoded into
     * the path.
     */
    @POST("customers/{personId}")
    suspend fun updateCustomer(
        @Header("x-api-key") apiKey: String,
        @Path("personId") personId: Int,
        @Body body: CustomerWriteRequest
    ): Response<CustomerDto>

    @GET("employees")
    suspend fun getEmployees(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<EmployeeDto>>

    @GET("categories")
    suspend fun getCategories(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<CategoryDto>>

    @GET("locations")
    suspend fun getLocations(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<LocationDto>>

    @GET("tax_classes")
    suspend fun getTaxClasses(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<TaxClassDto>>

    @GET("settings")
    suspend fun getSettings(
        @Header("x-api-key") apiKey: String
    ): Response<SettingsResponse>

    @GET("subscription")
    suspend fun getSubscription(
        @Header("x-api-key") apiKey: String
    ): Response<SubscriptionDto>

    /**
     * The reply is parsed as a raw JsonElement, so any body shape the server returns is accepted
     * without a DTO.
     */
    @DELETE("sales/{saleId}")
    suspend fun deleteSuspendedSale(
        @Header("x-api-key") apiKey: String,
        @Path("saleId") saleId: Int
    ): Response<JsonElement>

    @POST("sales/whatsapp")
    suspend fun sendSaleWhatsApp(
        @Header("x-api-key") apiKey: String,
        @Body body: WhatsAppSaleRequest
    ): Response<WhatsAppSaleResponse>

    /**
     * QR and paylink share the same request and response types. After either one, the checkout is
     * followed by reference through the status query and ended through the cancel body.
     */
    @POST("benefitpay/qr")
    suspend fun createBenefitQr(
        @Header("x-api-key") apiKey: String,
        @Body body: BenefitCheckoutRequest
    ): Response<BenefitCheckoutResponse>

    @POST("benefitpay/paylink")
    suspend fun createBenefitPaylink(
        @Header("x-api-key") apiKey: String,
        @Body body: BenefitCheckoutRequest
    ): Response<BenefitCheckoutResponse>

    @GET("benefitpay/status")
    suspend fun getBenefitPayStatus(
        @Header("x-api-key") apiKey: String,
        @Query("reference") reference: String
    ): Response<BenefitCheckoutStatusResponse>

    @POST("benefitpay/cancel")
    suspend fun cancelBenefitPay(
        @Header("x-api-key") apiKey: String,
        @Body body: BenefitCheckoutCancelRequest
    ): Response<BenefitCheckoutStatusResponse>

    @GET("customers")
    suspend fun getCustomers(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("search") search: String? = null
    ): Response<List<CustomerDto>>

    @GET("customers/{personId}")
    suspend fun getCustomer(
        @Header("x-api-key") apiKey: String,
        @Path("personId") personId: Int
    ): Response<CustomerDto>

    @GET("giftcards")
    suspend fun getGiftcards(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<List<GiftcardDto>>

    /**
     * The rule list comes back as raw JSON, while a single rule is typed as PriceRuleDto.
     */
    @GET("price_rules")
    suspend fun getPriceRules(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<JsonElement>

    @GET("price_rules/{ruleId}")
    suspend fun getPriceRule(
        @Header("x-api-key") apiKey: String,
        @Path("ruleId") ruleId: Int
    ): Response<PriceRuleDto>

    /**
     * search and location_id are each dropped from the query string when null, so either filter
     * can be used alone.
     */
    @GET("items")
    suspend fun getItems(
        @Header("x-api-key") apiKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("search") search: String? = null,
        @Query("location_id") locationId: Int? = null
    ): Response<List<ItemDto>>

    @POST("sales")
    suspend fun createSale(
        @Header("x-api-key") apiKey: String,
        @Body body: CreateSaleRequest
    ): Response<CreateSaleResponse>

    @POST
    suspend fun createReturnSale(
        @Url url: String,
        @Header("x-api-key") apiKey: String,
        @Body body: CreateReturnSaleRequest
    ): Response<CreateSaleResponse>

    /**
     * Generic sale fetch — returns the raw JSON body without a rigid DTO.
     */
    @GET("sales/{saleId}")
    suspend fun getSaleById(
        @Header("x-api-key") apiKey: String,
        @Path("saleId") saleId: Int
    ): Response<JsonElement>
}
