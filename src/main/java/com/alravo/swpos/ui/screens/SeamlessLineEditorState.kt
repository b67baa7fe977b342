package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.ItemModifierGroupRow
import com.alravo.swpos.data.ItemVariationRow

/**
 * Editor-Zustand für eine Warenkorb-Linie im Seamless-Linien-Editor (Variation, Modifier, Menge,
 * Rabatt und Preis).
 */
data class SeamlessLineEditorState(
    val lineKey: String,
    val itemName: String,
    val variations: List<ItemVariationRow>,
    val modifiers: List<ItemModifierGroupRow>,
    val selectedVariationId: Int? = null,
    val selectedModifierIds: Set<Int> = emptySet(),
    val quantity: Int = 1,
    val discountInput: String = "",
    // Fehlermeldung zur Rabatteingabe; null = gültig.
    val discountError: String? = null,
    // Freitext des Preiswerts.
    val priceInput: String = "",
    // Fehlermeldung zur Preiseingabe; null = gültig/leer.
    val priceError: String? = null,
    // true, sobald der Preis bewusst geändert wurde.
    val priceTouched: Boolean = false,
    // Optionale Grenzen für die Preiseingabe.
    val minEditPrice: Double? = null,
    val maxEditPrice: Double? = null,
) {
    /** Speichern ist möglich, wenn es keine Variationen gibt oder eine gewählt ist. */
    val canSave: Boolean get() = variations.isEmpty() || selectedVariationId != null
}
