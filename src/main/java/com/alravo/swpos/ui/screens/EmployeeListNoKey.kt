/*
 * Returns null for any argument, and its Nothing? return type rules out any other value.
 */
package com.alravo.swpos.ui.screens

// Default content type for the employee grid: every item maps to null.
object EmployeeListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
