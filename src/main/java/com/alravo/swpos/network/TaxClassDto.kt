/*
 * Carries a tax class's id, display name and optional percentage rate.
 */
package com.alravo.swpos.network

data class TaxClassDto(
    val tax_class_id: Int = 0,
    val name: String? = null,
    val percent: Double? = null
)
