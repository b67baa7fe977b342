/*
 * Holds the closing screen's state as one immutable value: mode, submit and error flags, notes,
 * amount fields, close choice, print error, drawer dialog inputs and a notice.
 */
package com.alravo.swpos.ui.screens

/**
 * Every field has a default, so ClosingUiState() gives loading mode with empty inputs and no
 * errors.
 */
data class ClosingUiState(
    val mode: ClosingMode = ClosingMode.LOADING,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val notes: String = "",
    val amounts: List<RegisterAmountField> = emptyList(),
    val showCloseChoice: Boolean = false,
    val printError: String? = null,
    // Ingreso / retiro de registradora
    val showDrawer: Boolean = false,
    val drawerIsAdd: Boolean = true,
    val drawerPaymentType: String = "",
    val drawerAmount: String = "",
    val drawerNote: String = "",
    val drawerSubmitting: Boolean = false,
    val drawerError: String? = null,
    val noticeMessage: String? = null
)
