/*
 * Key function that returns null for any item it is given.
 */
package com.alravo.swpos.ui.screens

internal object SeamlessItemGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
