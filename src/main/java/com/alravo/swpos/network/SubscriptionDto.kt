package com.alravo.swpos.network

/**
 * Response for GET subscription.
 */
data class SubscriptionDto(
    val id: Int? = null,
    val expire_date: String? = null
)
