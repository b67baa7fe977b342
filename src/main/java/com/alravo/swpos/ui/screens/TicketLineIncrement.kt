/*
 * Click callback that asks the view model to raise the quantity of one cart line, by its line key.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

private class TicketLineIncrement(
    private val viewModel: PosViewModel,
    private val line: CartItem
) : () -> Unit {
    override fun invoke() {
        viewModel.incrementQuantity(line.lineKey)
    }
}
