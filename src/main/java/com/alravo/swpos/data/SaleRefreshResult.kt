/*
 * Outcome of a sale refresh: whether it updated, plus optional error text.
 */
package com.alravo.swpos.data

data class SaleRefreshResult(
    val updated: Boolean,
    val error: String? = null
)
