/*
 * Passes the pair's first row to onSelect when invoked; an empty pair throws.
 */
package com.alravo.swpos.ui.screens

internal class SelectFirstRowAction(val onSelect: (CustomerRow) -> Unit, val pair: List<CustomerRow>) : () -> Unit {
    override fun invoke() {
        onSelect(pair[0])
    }
}
