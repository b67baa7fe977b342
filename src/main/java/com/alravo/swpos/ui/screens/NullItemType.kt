/*
 * Content-type function that returns null for every item it is given.
 */
package com.alravo.swpos.ui.screens

internal object NullItemType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
