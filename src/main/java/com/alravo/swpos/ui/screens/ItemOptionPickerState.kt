/*
 * Holds an item's option choices and derives its preview price and whether it can be confirmed.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.ItemModifierGroupRow
import com.alravo.swpos.data.ItemVariationRow

data class ItemOptionPickerState(
    val item: ItemRow,
    val variations: List<ItemVariationRow>,
    val modifiers: List<ItemModifierGroupRow>,
    val selectedVariationId: Int? = null,
    val selectedModifierIds: Set<Int> = emptySet()
) {
    val previewUnitPrice: Double
        get() {
            // A null or unmatched selectedVariationId falls back to the item's own unitPrice.
            val variationPrice = variations.find { it.variationId == selectedVariationId }?.unitPrice
                ?: item.unitPrice
            // Sums selected options across all groups, e.g. variation 12.50 plus 1.00 and 0.50
            // gives 14.00.
            val extraPrice = modifiers.asSequence()
                .flatMap { it.options.asSequence() }
                .filter { it.id in selectedModifierIds }
                .sumOf { it.unitPrice }
            return variationPrice + extraPrice
        }

    /**
     * Items with no variations confirm at once; otherwise one must be chosen.
     */
    val canConfirm: Boolean
        get() = variations.isEmpty() || selectedVariationId != null
}
