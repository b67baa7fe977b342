/*
 * Gson writes these camelCase properties under the same snake_case keys CustomerDto reads; only
 * firstName is required, and the rest default to null.
 */
package com.alravo.swpos.network

import com.google.gson.annotations.SerializedName

/**
 * groupId is an Int here, whereas CustomerDto holds group_id as a Double.
 */
data class CustomerWriteRequest(
    @SerializedName("first_name")
    val firstName: String,

    @SerializedName("full_name")
    val fullName: String? = null,

    @SerializedName("phone_number")
    val phoneNumber: String? = null,

    @SerializedName("address_1")
    val address1: String? = null,

    @SerializedName("group_id")
    val groupId: Int? = null
)
