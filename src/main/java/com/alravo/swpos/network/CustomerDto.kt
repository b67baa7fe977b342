/*
 * Customer record whose snake_case property names match the wire keys directly; absent fields stay
 * null, while person_id defaults to 0.
 */
package com.alravo.swpos.network

data class CustomerDto(
    val person_id: Int = 0,
    val balance: Double? = null,
    val credit_limit: Double? = null,
    val points: Double? = null,
    val first_name: String? = null,
    val full_name: String? = null,
    val phone_number: String? = null,
    val address_1: String? = null,   // عنوان الزبون
    val group_id: Double? = null,
    val group_name: String? = null
)
