/*
 * Runs a customer lookup for the typed query off the main thread, then publishes the matching rows
 * and an unknown-phone flag into the UI state.
 */
package com.alravo.swpos.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun PosViewModel.applyCustomerSearch(
    query: String,
    trackMissingNumber: Boolean,
    limit: Int
) {
    val trimmed = query.trim()

    // Blank or whitespace-only input skips the database and clears the results.
    val rows =
        if (trimmed.isBlank()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                searchCustomers(trimmed, limit)
            }
        }

    // Checked only when tracking is requested and the trimmed input is non-blank; otherwise false.
    val unknownPhone =
        if (!trackMissingNumber || trimmed.isBlank()) {
            false
        } else {
            withContext(Dispatchers.IO) {
                isUnknownPhoneQuery(trimmed)
            }
        }

    // Drop the results if the query was changed while searching.
    if (_uiState.value.customerSearchQuery != query) return

    _uiState.update { current ->
        current.copy(
            customerSearchResults = rows,
            seamlessCustomerNumberMissing = unknownPhone
        )
    }
}
