/*
 * Callback that sends this cart item's lineKey to viewModel.openSeamlessLineEditor when invoked.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

internal class OpenSeamlessLineEditorAction(
    private val viewModel: PosViewModel,
    private val cartItem: CartItem
) : () -> Unit {
    override fun invoke() {
        viewModel.openSeamlessLineEditor(cartItem.lineKey)
    }
}
