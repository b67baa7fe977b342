/*
 * Renders one ticket row of a lazy list by index, sending TicketLine actions to the view model and
 * sharing a selected-line key, owned by the caller, across rows. A row is selected when that key
 * equals its lineKey, and clicking the row sets it. Only lines whose ruleLineKind is NONE are
 * editable.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind

class TicketPaneItemContent(
    private val items: List<CartItem>,
    private val viewModel: PosViewModel,
    private val selectedLineKey: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val item = items[index]
        TicketLine(
            item = item,
            isSelected = selectedLineKey.value == item.lineKey,
            onClick = remember(item) { { selectedLineKey.value = item.lineKey } },
            onIncrement = remember(viewModel, item) { { viewModel.incrementQuantity(item.lineKey) } },
            onDecrement = remember(viewModel, item) { { viewModel.decrementQuantity(item.lineKey) } },
            onRemove = remember(viewModel, item) {
                {
                    viewModel.removeFromCart(item.lineKey)
                    // Drop the selection when the selected line is removed
                    if (selectedLineKey.value == item.lineKey) {
                        selectedLineKey.value = null
                    }
                }
            },
            onDiscount = remember(viewModel, item) { { viewModel.openLineDiscount(item.lineKey) } },
            onEditLine = remember(viewModel, item) { { viewModel.openSeamlessLineEditor(item.lineKey) } },
            isEditable = item.ruleLineKind == RuleLineKind.NONE
        )
    }
}
