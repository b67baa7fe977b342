/*
 * Status reply for a benefit checkout in which every field may be absent.
 */
package com.alravo.swpos.network

data class BenefitCheckoutStatusResponse(
    val reference: String? = null,
    val status: String? = null,
    val amount: Double? = null,
    val transaction_status: String? = null
)
