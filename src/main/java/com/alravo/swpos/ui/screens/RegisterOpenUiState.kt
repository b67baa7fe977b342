/*
 * Holds the open-register form state, which starts loading and not submitting, with no amount
 * fields or messages.
 */
package com.alravo.swpos.ui.screens

data class RegisterOpenUiState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val proceed: Boolean = false,
    val amounts: List<RegisterAmountField> = emptyList(),
    val noticeMessage: String? = null,
)
