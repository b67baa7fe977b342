/*
 * Turns a per-item key function into an index-based one by fetching items[i] first, so an index
 * outside items throws.
 */
package com.alravo.swpos.ui.screens

/** Maps an item index to the key of that item. */
class HoldListKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(i: Int): Any? =
        key.invoke(items[i])
}
