/*
 * Click action for a table option that passes the option's key to onSelected.
 */
package com.alravo.swpos.ui.screens

internal class TableOptionSelect(
    private val onSelected: (String) -> Unit,
    private val table: OrderTableOption
) : () -> Unit {
    override fun invoke() {
        onSelected(table.key)
    }
}
