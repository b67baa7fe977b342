/*
 * Toggles line selection: tapping the selected line clears it, any other line becomes selected;
 * with "a" selected, tapping line "a" sets null.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.runtime.MutableState

import com.alravo.swpos.data.CartItem

private class TicketLineSelectAction(
    private val line: CartItem,
    private val selectedLineKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedLineKey.value =
            if (selectedLineKey.value == line.lineKey) null else line.lineKey
    }
}
