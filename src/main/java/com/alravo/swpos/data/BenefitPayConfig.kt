/*
 * Holds the BenefitPay credentials that loadConfig requires before a checkout.
 */
package com.alravo.swpos.data

data class BenefitPayConfig(
    val merchantId: String,
    val appId: String,
    val authToken: String,
)
