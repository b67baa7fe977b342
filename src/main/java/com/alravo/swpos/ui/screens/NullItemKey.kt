/*
 * Item-key function that ignores its argument and always returns null.
 */
package com.alravo.swpos.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
