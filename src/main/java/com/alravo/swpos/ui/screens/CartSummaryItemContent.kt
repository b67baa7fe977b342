/*
 * Renders one row of the cart list: it reads the CartItem at the given index, builds six per-line
 * callbacks and passes them, with a selected flag, to TicketLine. Each callback is kept in the
 * composer's remembered slots and rebuilt only when the view model or the item instance changes,
 * so recompositions of the same line reuse the same callback objects. The shared selected-line
 * state is read here for the flag and written by the select and remove callbacks.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind

class CartSummaryItemContent(val items: List<Any?>, private val viewModel: PosViewModel, private val selectedLineKeyState: MutableState<String?>) :
  Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Record whether the scope and the index changed, unless the caller already knows.
    if (changed and 6 == 0) {
      dirty = dirty or
          (if (composer.changed(scope)) 4 else 2)
    }
    if (changed and 48 == 0) {
      dirty = dirty or
          (if (composer.changed(index)) 32 else 16)
    }
    // Example: changed = 128 with scope and index unchanged gives dirty = 128 or 2 or 16 = 146, so
    // the first argument is false and bit 1 is clear, and shouldExecute can send control to the
    // skip branch.
    if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      // The cast assumes every element of items is a CartItem; any other element throws
      // ClassCastException.
      val cartItem = items[index] as CartItem
      composer.startReplaceGroup(-620319373)
      sourceInformation(composer, "CN(cartItem)*654@26113L185,658@26342L49,659@26435L49,660@26525L161,664@26729L48,665@26816L54,651@25942L1037:PosScreen.kt#lfivu3")
      // Reading the state here ties this row's recomposition to changes in the selected key.
      val selected = selectedLineKeyState.value == cartItem.lineKey
      sourceInformationMarkerStart(composer, -1682573668, "CC(remember):PosScreen.kt#9igjgp")
      // Only the item is checked, so a remembered callback keeps the selectedLineKeyState object
      // it was first built with.
      var invalid = composer.changedInstance(cartItem)
      var remembered = composer.rememberedValue()
      // Empty marks a slot that has never held a value, so the first composition always builds the
      // callback.
      var action = if (invalid || remembered == Composer.Companion.Empty) {
        SelectLineAction(cartItem, selectedLineKeyState).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onSelect = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1682566476, "CC(remember):PosScreen.kt#9igjgp")
      // The non-short-circuit or makes both checks run every time, so the composer sees the same
      // sequence of calls on each pass.
      invalid = composer.changedInstance(viewModel) or composer.changedInstance(cartItem)
      remembered = composer.rememberedValue()
      action = if (invalid || remembered == Composer.Companion.Empty) {
        IncrementQuantityAction(viewModel, cartItem).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onIncrement = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1682563500, "CC(remember):PosScreen.kt#9igjgp")
      invalid = composer.changedInstance(viewModel) or composer.changedInstance(cartItem)
      remembered = composer.rememberedValue()
      action = if (invalid || remembered == Composer.Companion.Empty) {
        DecrementQuantityAction(viewModel, cartItem).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onDecrement = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1682560508, "CC(remember):PosScreen.kt#9igjgp")
      invalid = composer.changedInstance(viewModel) or composer.changedInstance(cartItem)
      remembered = composer.rememberedValue()
      action = if (invalid || remembered == Composer.Companion.Empty) {
        // This callback also captures the shared selection state, which is not part of the check
        // above.
        RemoveFromCartAction(viewModel, cartItem, selectedLineKeyState).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onRemove = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1682554093, "CC(remember):PosScreen.kt#9igjgp")
      invalid = composer.changedInstance(viewModel) or composer.changedInstance(cartItem)
      remembered = composer.rememberedValue()
      action = if (invalid || remembered == Composer.Companion.Empty) {
        OpenLineDiscountAction(viewModel, cartItem).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onDiscount = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1682551303, "CC(remember):PosScreen.kt#9igjgp")
      invalid = composer.changedInstance(viewModel) or composer.changedInstance(cartItem)
      remembered = composer.rememberedValue()
      action = if (invalid || remembered == Composer.Companion.Empty) {
        OpenSeamlessLineEditorAction(viewModel, cartItem).also {
          composer.updateRememberedValue(it)
        }
      } else {
        remembered
      }
      val onEditLine = action as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      // The ninth argument is true only for lines whose ruleLineKind is NONE.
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
        composer,
        0,
        0
      )
      // Closes the group opened by startReplaceGroup, so the composer's group nesting stays
      // balanced.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // The composer keeps the row it emitted before, along with its remembered callbacks.
      composer.skipToGroupEnd()
    }
  }
}
