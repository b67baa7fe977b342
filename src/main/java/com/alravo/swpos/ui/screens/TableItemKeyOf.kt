/*
 * Index-based key lookup over table options; here key must return a non-null value.
 */
package com.alravo.swpos.ui.screens

internal class TableItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<OrderTableOption>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val item = items[p1]
        return key(item)
    }
}
