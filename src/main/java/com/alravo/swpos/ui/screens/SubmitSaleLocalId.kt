/*
 * Saves the current cart as a pending local sale, then cleans up the hold it was resumed from, if
 * any, and returns the new sale's local id. The sale is inserted before any tab adoption or hold
 * deletion, so the sale is recorded even if the later steps do nothing.
 */
package com.alravo.swpos.ui.screens

import java.util.UUID

/**
 * Graba la venta como pendiente y devuelve su id local.
 * Si la venta salió de HOLD, borra la venta suspendida en el servidor (si la hay) y el HELD local.
 */
internal suspend fun submitSaleLocalId(
    model: PosViewModel,
    locationId: Int, registerId: Int, employeeId: Int, state: PosUiState, resumedHoldId: Long?,
): Long {
    // Return sales keep the return reason and drop all table and tab fields. tabRound is always
    // passed: a tab with lastRound 2 gives round 3, and no active tab gives 1.
    val localId = model.salesRepository.insertPendingSale(
        db = model.dbHelper.writableDatabase, locationId = locationId, registerId = registerId,
        employeeId = employeeId, customerId = state.selectedCustomer?.personId,
        cartItems = state.cartItems, payments = state.payments.map { it.type to it.amount },
        benefitPayReference = state.benefitPayReferenceNumber, benefitPayStatus = state.benefitPayTransactionStatus,
        fixedRuleId = state.groupOffer?.ruleId.takeIf { state.groupOfferApplied },
        returnReason = state.returnReason.takeIf { state.returnSaleLabel != null },
        isReturn = state.returnSaleLabel != null,
        tableName = state.selectedTableName.takeIf { state.returnSaleLabel == null },
        tableUuid = state.selectedTableUuid.takeIf { state.returnSaleLabel == null },
        // Venta de mesa (no devolución): el id de la pestaña activa, o uno nuevo si la mesa no tiene pestaña.
        tabId = (state.activeTab?.tabId ?: UUID.randomUUID().toString())
                .takeIf { state.selectedTableUuid != null && state.returnSaleLabel == null },
        roundNo = (state.activeTab?.lastRound ?: 0) + 1,
    )
    // ADOPTAR: si la pestaña activa trae una venta a adoptar, se le asigna el id de la pestaña.
    state.activeTab?.takeIf { it.adoptSaleId != null }?.let { tab ->
        model.salesRepository.adoptTab(model.dbHelper.writableDatabase, tab.adoptSaleId!!, tab.tabId)
    }
    if (resumedHoldId != null) {
        val serverSaleId = model.holdRepository.serverSaleId(model.dbHelper.writableDatabase, resumedHoldId)
        // The API is only looked up when a server sale id exists. If either is missing, the
        // server-side deletion is skipped.
        val api = if (serverSaleId != null) model.suspendedHoldSync.api(model.apiConfigStore) else null
        if (serverSaleId != null && api != null) {
            model.suspendedHoldSync.deleteSale(api.first, api.second, serverSaleId) // el HELD local se borra abajo igual
        }
        // This runs whether or not the server deletion happened.
        model.holdRepository.deleteHeldSale(model.dbHelper.writableDatabase, resumedHoldId)
    }
    // The id comes from the insert, so the hold cleanup never changes it.
    return localId
}
