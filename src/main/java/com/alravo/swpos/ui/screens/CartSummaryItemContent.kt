/*
 * Renders one row of the cart list: it reads the CartItem at the given index, builds six per-line
 * callbacks and passes them, with a selected flag, to TicketLine. Each callback is remembered and
 * rebuilt only when the view model or the item instance changes, so recompositions of the same
 * line reuse the same callback objects. The shared selected-line state is read here for the flag
 * and written by the select and remove callbacks.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind

class CartSummaryItemContent(val items: List<Any?>, private val viewModel: PosViewModel, private val selectedLineKeyState: MutableState<String?>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cast assumes every element of items is a CartItem; any other element throws
    // ClassCastException.
    val cartItem = items[index] as CartItem
    // Reading the state here ties this row's recomposition to changes in the selected key.
    val selected = selectedLineKeyState.value == cartItem.lineKey
    // Only the item is checked, so a remembered callback keeps the selectedLineKeyState object
    // it was first built with.
    val onSelect = remember(cartItem) { SelectLineAction(cartItem, selectedLineKeyState) }
    val onIncrement = remember(viewModel, cartItem) { IncrementQuantityAction(viewModel, cartItem) }
    val onDecrement = remember(viewModel, cartItem) { DecrementQuantityAction(viewModel, cartItem) }
    // This callback also captures the shared selection state, which is not part of the key.
    val onRemove = remember(viewModel, cartItem) { RemoveFromCartAction(viewModel, cartItem, selectedLineKeyState) }
    val onDiscount = remember(viewModel, cartItem) { OpenLineDiscountAction(viewModel, cartItem) }
    val onEditLine = remember(viewModel, cartItem) { OpenSeamlessLineEditorAction(viewModel, cartItem) }
    // The last argument is true only for lines whose ruleLineKind is NONE.
    TicketLine(
      cartItem,
      selected,
      onSelect,
      onIncrement,
      onDecrement,
      onRemove,
      onDiscount,
      onEditLine,
      cartItem.ruleLineKind == RuleLineKind.NONE,
    )
  }
}
