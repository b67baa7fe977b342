/*
 * Forwards the sale id and pause flag unchanged to registerSalePager.
 */
package com.alravo.swpos.ui.screens

/** Registers the pager for the sale [localId]. */
internal suspend fun PosViewModel.registerPagerForSale(localId: Long, pauseAutoReturn: Boolean) {
    registerSalePager(localId, pauseAutoReturn)
}
