/*
 * Passes the pair's second row to onSelect; a one-element pair throws.
 */
package com.alravo.swpos.ui.screens

internal class SelectSecondRowAction(val onSelect: (CustomerRow) -> Unit, val pair: List<CustomerRow>) : () -> Unit {
    override fun invoke() {
        onSelect(pair[1])
    }
}
