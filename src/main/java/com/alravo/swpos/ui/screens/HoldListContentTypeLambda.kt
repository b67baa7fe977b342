/*
 * Turns a per-item content-type function into an index-based one by fetching items[i] first, so an
 * index outside items throws.
 */
package com.alravo.swpos.ui.screens

/** Maps an item index to the content type of that item. */
class HoldListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(i: Int): Any? =
        contentType.invoke(items[i])
}
