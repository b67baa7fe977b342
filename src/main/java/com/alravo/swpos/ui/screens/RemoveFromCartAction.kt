/*
 * Callback that removes one cart line through the view model and resets the shared selection key.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.MutableState
import com.alravo.swpos.data.CartItem

// Clears the selection before removing the line.
internal class RemoveFromCartAction(
    private val viewModel: PosViewModel,
    private val cartItem: CartItem,
    private val selectedLineKeyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val selectedLineKey = selectedLineKeyState
        // The reset is unconditional, so it also clears a selection that was on a different line.
        selectedLineKey.value = null
        viewModel.removeFromCart(cartItem.lineKey)
    }
}
