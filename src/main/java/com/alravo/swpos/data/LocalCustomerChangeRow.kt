/*
 * Records one local customer change with the changed fields, its sync status, sync error and
 * creation time.
 */
package com.alravo.swpos.data

data class LocalCustomerChangeRow(
    val id: Long,
    val changeType: String,
    val targetPersonId: Int?,
    val firstName: String?,
    val fullName: String?,
    val phoneNumber: String?,
    val address1: String?,
    val groupId: Int?,
    val syncStatus: String,
    val syncError: String?,
    val createdAt: String
)
