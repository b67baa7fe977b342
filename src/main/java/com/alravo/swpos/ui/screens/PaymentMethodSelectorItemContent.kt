/*
 * Draws one payment-method tile per grid index. A tile is marked selected when its method string
 * equals the current selection, and taps go back through onSelect.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PaymentMethodSelectorItemContent(
    private val items: List<String>,
    private val options: List<PaymentMethodPresentation>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val method = items[i]
        val isOn = method == selected
        // Keyed on onSelect and method, so the same click lambda is reused across recompositions
        // until either one changes.
        val tap = remember(onSelect, method) {
            { onSelect(method) }
        }
        PaymentMethodTile(
            method = method,
            options = options,
            selected = isOn,
            onClick = tap,
            false,
        )
    }
}
