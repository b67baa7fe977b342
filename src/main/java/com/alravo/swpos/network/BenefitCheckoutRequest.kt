/*
 * Benefit checkout request in which amount and reference are required and the other fields are
 * optional.
 */
package com.alravo.swpos.network

data class BenefitCheckoutRequest(
    val amount: Double,
    val reference: String,
    val location_id: Int? = null,
    val register_id: Int? = null,
    val employee_id: Int? = null,
    val currency: String? = null
)
