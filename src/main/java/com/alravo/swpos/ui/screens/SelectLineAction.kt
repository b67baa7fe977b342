/*
 * Callback bound to one cart line and a shared selected-line key.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.MutableState
import com.alravo.swpos.data.CartItem

// Toggles the selection of this cart line.
internal class SelectLineAction(
    private val cartItem: CartItem,
    private val selectedLineKeyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val selectedLineKey = selectedLineKeyState
        // A match clears the key to null; otherwise this line's key replaces whichever line was
        // held before.
        selectedLineKey.value = if (selectedLineKey.value == cartItem.lineKey) null else cartItem.lineKey
    }
}
