/*
 * Immutable customer-screen state for search, selection, a shared create-or-edit form and
 * activity; update it by copying.
 */
package com.alravo.swpos.ui.screens

data class CustomerUiState(
    val searchQuery: String = "",
    val searchResults: List<CustomerRow> = emptyList(),
    val selectedCustomer: CustomerRow? = null,
    val formFirstName: String = "",
    val formPhoneNumber: String = "",
    val formAddress1: String = "",
    val formError: String? = null,
    val isEditMode: Boolean = false,
    val isCreating: Boolean = false,
    val activity: CustomerActivity? = null,
) {
    /**
     * Creating and editing share one form, so either flag shows it.
     */
    val isFormVisible: Boolean get() = isCreating || isEditMode
}
