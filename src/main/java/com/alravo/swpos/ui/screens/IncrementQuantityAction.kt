/*
 * Callback that sends this cart item's lineKey to viewModel.incrementQuantity when invoked.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

internal class IncrementQuantityAction(
    private val viewModel: PosViewModel,
    private val cartItem: CartItem
) : () -> Unit {
    override fun invoke() {
        viewModel.incrementQuantity(cartItem.lineKey)
    }
}
