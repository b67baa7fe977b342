/*
 * Holds the settings payload as Gson reads it from JSON, with one property per key, so callers
 * read values straight off the object. Every property is nullable and defaults to null, so a key
 * missing from the response stays null instead of failing the parse.
 */
package com.alravo.swpos.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin gives this class a no-argument constructor. Gson
 * can therefore build it and leave missing keys at null. The benefitpay fields accept either the
 * camelCase or the snake_case key. The secret key also accepts benefitpay_auth_token.
 * additional_payment_types stays a raw JsonElement, so any JSON shape is kept as sent.
 */
data class SettingsResponse(
    val additional_payment_types: JsonElement? = null,
    val company: String? = null,
    val company_logo: String? = null,
    val currency_symbol: String? = null,
    val currency_country: String? = null,
    val override_receipt_title: String? = null,
    val return_policy: String? = null,
    val sale_prefix: String? = null,
    val whatsapp_message: String? = null,
    val whatsapp_provider: String? = null,
    val whatsapp_tenant_key: String? = null,
    val number_of_decimals: Int? = null,
    val benefitpay_enabled: Boolean? = null,
    @SerializedName(value = "benefitpay_merchantId", alternate = ["benefitpay_merchant_id"]) val benefitpay_merchant_id: String? = null,
    @SerializedName(value = "benefitpay_appId", alternate = ["benefitpay_app_id"]) val benefitpay_app_id: String? = null,
    @SerializedName(value = "benefitpay_secretKey", alternate = ["benefitpay_secret_key", "benefitpay_auth_token"]) val benefitpay_secret_key: String? = null,
    @SerializedName(
        value = "benefitpay_terminalId",
        alternate = ["benefitpay_terminal_id"]
    ) val benefitpay_terminal_id: String? = null,
    val tax_id: String? = null,
    val default_tax_1_rate: Double? = null,
    val default_tax_2_rate: Double? = null,
    val default_tax_3_rate: Double? = null,
    val default_tax_4_rate: Double? = null,
    val default_tax_5_rate: Double? = null,
    val track_payment_types: List<String>? = null,
    val is_restaurant: Int? = null,
    val customers_store_accounts: Int? = null
)
