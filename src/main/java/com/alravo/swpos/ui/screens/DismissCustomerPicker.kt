/*
 * Gates closing the customer picker on the selection and on whether a group offer is pending.
 */
package com.alravo.swpos.ui.screens

/** Calls [onDismiss] when a customer other than the initial one is selected and no group offer is pending. */
internal suspend fun dismissCustomerPicker(
    selectedId: Int?,
    initialCustomerId: Int?,
    state: PosUiState,
    onDismiss: () -> Unit,
) {
    // A null selection or re-picking the initial customer keeps the picker open.
    if (selectedId != null && selectedId != initialCustomerId && state.groupOffer == null) onDismiss()
}
