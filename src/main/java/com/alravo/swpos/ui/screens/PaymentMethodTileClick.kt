/*
 * Wraps a selection callback and one fixed payment type into a no-argument click handler.
 */
package com.alravo.swpos.ui.screens

/** Click on a payment method tile: selects its type. */
internal class PaymentMethodTileClick(
    private val onSelect: (String) -> Unit,
    private val type: String,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(type)
    }
}
