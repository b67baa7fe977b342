/*
 * Location record with its tax class and the five default tax rates.
 */
package com.alravo.swpos.network

data class LocationDto(
    val location_id: Int = 0,
    val name: String? = null,
    val website: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val tax_class_id: Int? = null,
    val default_tax_1_rate: Double? = null,
    val default_tax_2_rate: Double? = null,
    val default_tax_3_rate: Double? = null,
    val default_tax_4_rate: Double? = null,
    val default_tax_5_rate: Double? = null
)
