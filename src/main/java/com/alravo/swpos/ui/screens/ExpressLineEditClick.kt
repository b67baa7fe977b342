/*
 * Acts as a click callback that opens the express line editor by line key, and does nothing unless
 * the line's rule kind is NONE.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem
import com.alravo.swpos.data.RuleLineKind

internal class ExpressLineEditClick(
    private val item: CartItem,
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        if (item.ruleLineKind == RuleLineKind.NONE) viewModel.openExpressLineEditor(item.lineKey)
    }
}
