/*
 * Index-based content type: looks up the item, which may be null, and applies contentType to it.
 */
package com.alravo.swpos.ui.screens

class SaleUserSwitcherItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
