/*
 * Runs syncAndPrint for the locally stored sale identified by localId.
 */
package com.alravo.swpos.ui.screens

internal suspend fun QuickSalesViewModel.runSyncAndPrint(localId: Long) {
    syncAndPrint(localId)
}
