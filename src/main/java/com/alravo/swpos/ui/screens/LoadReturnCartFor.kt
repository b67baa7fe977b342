/*
 * Returns loadReturnCart's result for the given sale id, which may be null.
 */
package com.alravo.swpos.ui.screens

fun PosViewModel.loadReturnCartFor(localSaleId: Long?): PosViewModel.ReturnCartLoad =
    loadReturnCart(localSaleId)
