/*
 * Item-key function that maps every item, including null, to null.
 */
package com.alravo.swpos.ui.screens

internal object MainScreenGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
