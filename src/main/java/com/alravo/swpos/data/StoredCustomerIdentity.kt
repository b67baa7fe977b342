/*
 * Holds a customer's first name, full name and group id, each optional.
 */
package com.alravo.swpos.data

internal data class StoredCustomerIdentity(
    val firstName: String?,
    val fullName: String?,
    val groupId: Int?
)
