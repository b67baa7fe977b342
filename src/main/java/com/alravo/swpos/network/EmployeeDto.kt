/*
 * Employee record from the employees list; the PIN is checked on the device at login.
 */
package com.alravo.swpos.network

data class EmployeeDto(
    val id: Int = 0,
    val username: String? = null,
    val pin: String? = null,
    val language: String? = null,
    val image: String? = null
)
