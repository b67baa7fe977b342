/*
 * Keeps the signed-in employee, location and register in a private SharedPreferences file.
 * saveSession writes all four values in one edit, while updateEmployee changes only the employee
 * pair and keeps the location and register. hasSession is true only when all four are present and
 * the username is non-blank. apply() writes to disk asynchronously, but reads see the new values
 * at once.
 */
package com.alravo.swpos.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    /**
     * Using the application context keeps the store from holding on to a short-lived Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun saveSession(employeeId: Int, employeeUsername: String, locationId: Int, registerId: Int) {
        prefs.edit()
            .putInt(KEY_EMPLOYEE_ID, employeeId)
            .putString(KEY_EMPLOYEE_USERNAME, employeeUsername)
            .putInt(KEY_LOCATION_ID, locationId)
            .putInt(KEY_REGISTER_ID, registerId)
            .apply()
    }

    fun getEmployeeId(): Int? = getIntOrNull(KEY_EMPLOYEE_ID)

    fun getEmployeeUsername(): String? = prefs.getString(KEY_EMPLOYEE_USERNAME, null)?.takeIf { it.isNotBlank() }

    fun updateEmployee(employeeId: Int, employeeUsername: String) {
        prefs.edit()
            .putInt(KEY_EMPLOYEE_ID, employeeId)
            .putString(KEY_EMPLOYEE_USERNAME, employeeUsername)
            .apply()
    }

    fun getLocationId(): Int? = getIntOrNull(KEY_LOCATION_ID)

    fun getRegisterId(): Int? = getIntOrNull(KEY_REGISTER_ID)

    fun hasSession(): Boolean =
        getEmployeeId() != null &&
            !getEmployeeUsername().isNullOrBlank() &&
            getLocationId() != null &&
            getRegisterId() != null

    fun clearSession() {
        // Removes every key in this file, not only the four session keys.
        prefs.edit().clear().apply()
    }

    /**
     * The contains check tells a missing key apart from a stored 0.
     */
    private fun getIntOrNull(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else null

    private companion object {
        const val PREFS_FILE = "swpos_session"
        const val KEY_EMPLOYEE_ID = "employee_id"
        const val KEY_EMPLOYEE_USERNAME = "employee_username"
        const val KEY_LOCATION_ID = "location_id"
        const val KEY_REGISTER_ID = "register_id"
    }
}
