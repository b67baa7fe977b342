/*
 * Holds an optional error message parsed from an API error response.
 */
package com.alravo.swpos.network

data class ApiErrorBody(
    val error: String? = null
)
