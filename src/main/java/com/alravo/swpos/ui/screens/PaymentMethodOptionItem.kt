/*
 * Renders the payment method tile at a list index and marks it selected when its type equals the
 * current selection; a null selection leaves every tile unselected.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PaymentMethodOptionItem(
    private val items: List<String>,
    private val options: List<PaymentMethodPresentation>,
    private val selected: String?,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val type = items[i]
        // The click handler is remembered per callback and type, so recompositions reuse it until
        // either one changes.
        PaymentMethodTile(
            method = type,
            options = options,
            selected = type == selected,
            onClick = remember(onSelect, type) { PaymentMethodTileClick(onSelect, type) },
            layoutFillWidth = true,
        )
    }
}
