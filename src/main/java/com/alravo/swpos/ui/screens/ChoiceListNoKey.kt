/*
 * Returns null for any argument, and its Nothing? return type rules out any other value.
 */
package com.alravo.swpos.ui.screens

// Default content type for the choice grid: every item maps to null.
object ChoiceListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
