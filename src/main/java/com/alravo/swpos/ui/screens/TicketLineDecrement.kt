/*
 * Click callback that asks the view model to lower the quantity of one cart line, by its line key.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

private class TicketLineDecrement(
    private val viewModel: PosViewModel,
    private val line: CartItem
) : () -> Unit {
    override fun invoke() {
        viewModel.decrementQuantity(line.lineKey)
    }
}
