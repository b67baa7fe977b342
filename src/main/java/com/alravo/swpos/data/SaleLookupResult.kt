/*
 * Outcome of a sale lookup: a local id or a failure flag.
 */
package com.alravo.swpos.data

data class SaleLookupResult(
    val localId: Long? = null,
    val notFound: Boolean = false,
    val missingApi: Boolean = false,
    val error: String? = null
)
