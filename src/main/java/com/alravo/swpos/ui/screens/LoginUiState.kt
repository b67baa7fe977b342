/*
 * Holds one immutable snapshot of the login flow: the current step, the employees, locations and
 * registers offered with the one chosen from each, the PIN being typed, and a completion flag.
 */
package com.alravo.swpos.ui.screens

/**
 * The defaults describe the start of the flow: employee selection first, empty lists, nothing
 * chosen, and a PIN length of four.
 */
data class LoginUiState(
    val step: LoginStep = LoginStep.EMPLOYEE_SELECT,
    // Employee list
    val employees: List<EmployeeRow> = emptyList(),
    val selectedEmployee: EmployeeRow? = null,
    // PIN entry
    val pinInput: String = "",
    val pinError: String? = null,
    val expectedPinLength: Int = 4,
    // Location
    val locations: List<LocationRow> = emptyList(),
    val selectedLocation: LocationRow? = null,
    // Register
    val registers: List<RegisterRow> = emptyList(),
    val selectedRegister: RegisterRow? = null,
    // Done
    val loginComplete: Boolean = false,
)
