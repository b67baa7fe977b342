package com.alravo.swpos.network

/**
 * A single denomination (coin or note) in a cash register definition.
 */
data class RegisterDenominationDto(
    val id: Int = 0,
    val name: String? = null,
    val value: Double = 0.0
)
