/*
 * Lists the four login steps, with ordinals following this declaration order.
 */
package com.alravo.swpos.ui.screens

enum class LoginStep {
    EMPLOYEE_SELECT,
    PIN_ENTRY,
    LOCATION_SELECT,
    REGISTER_SELECT
}
