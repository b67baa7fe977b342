/*
 * Turns a per-item contentType function into a lookup by index into items; results may be null.
 */
package com.alravo.swpos.ui.screens

private class ItemsContentTypeLookup(val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
