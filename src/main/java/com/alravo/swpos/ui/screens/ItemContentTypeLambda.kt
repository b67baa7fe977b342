/*
 * Turns a per-item content-type function into a per-index one over items; an out-of-range index
 * throws.
 */
package com.alravo.swpos.ui.screens

class ItemContentTypeLambda(
    private val contentType: ((item: Any) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
