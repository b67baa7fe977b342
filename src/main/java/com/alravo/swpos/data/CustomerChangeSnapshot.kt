/*
 * Immutable record of one customer change, holding its type, sync state and origin.
 */
package com.alravo.swpos.data

internal data class CustomerChangeSnapshot(
    val changeType: String,
    val syncStatus: String,
    val syncError: String?,
    val syncedAt: String?,
    val employeeUsername: String?,
    val createdFrom: String?
)
