/*
 * Click callback that removes one cart line from the cart by its line key.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.MutableState

import com.alravo.swpos.data.CartItem

private class TicketLineRemove(
    private val viewModel: PosViewModel,
    private val line: CartItem,
    private val selectedLineKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Selection is cleared first and always, even when a different line was the selected one.
        selectedLineKey.value = null
        viewModel.removeFromCart(line.lineKey)
    }
}
