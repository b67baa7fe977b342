/*
 * Click callback that asks the view model to open the seamless line editor for one cart line, by
 * key.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

private class TicketLineEditor(
    private val viewModel: PosViewModel,
    private val line: CartItem
) : () -> Unit {
    override fun invoke() {
        viewModel.openSeamlessLineEditor(line.lineKey)
    }
}
