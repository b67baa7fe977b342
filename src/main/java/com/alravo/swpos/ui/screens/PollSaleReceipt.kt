/*
 * Delegates directly to pollReceiptStatus for the given sale id.
 */
package com.alravo.swpos.ui.screens

/** Polls the receipt status of the sale [localId]. */
internal suspend fun PosViewModel.pollSaleReceipt(localId: Long) {
    pollReceiptStatus(localId)
}
