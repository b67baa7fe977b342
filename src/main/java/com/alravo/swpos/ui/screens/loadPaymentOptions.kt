/*
 * Returns the payment type names by delegating to loadPaymentTypeOptions.
 */
package com.alravo.swpos.ui.screens

internal suspend fun PosViewModel.loadPaymentOptions(): List<String> {
    return loadPaymentTypeOptions()
}
