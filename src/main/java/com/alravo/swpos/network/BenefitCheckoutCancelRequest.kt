/*
 * Request body naming the benefit checkout reference to cancel.
 */
package com.alravo.swpos.network

data class BenefitCheckoutCancelRequest(
    val reference: String
)
