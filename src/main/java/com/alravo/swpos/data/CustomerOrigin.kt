/*
 * Holds a customer's sync status and who created the record and where.
 */
package com.alravo.swpos.data

data class CustomerOrigin(
    val needsSync: Boolean,
    val lastSyncedAt: String?,
    val syncError: String?,
    val createdBy: String?,
    val createdFrom: String?
)
