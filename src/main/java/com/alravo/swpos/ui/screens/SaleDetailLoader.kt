/*
 * Binds a sale id to its view model so that calling the object fetches that sale's detail.
 */
package com.alravo.swpos.ui.screens

/**
 * Lädt das Detail eines Verkaufs über [SalesListViewModel.loadDetail].
 */
internal class SaleDetailLoader(private val model: SalesListViewModel, private val saleId: Long) {
    /**
     * Returns loadDetail's nullable result unchanged and suspends until loadDetail finishes.
     */
    suspend operator fun invoke(): SaleDetailRow? = model.loadDetail(saleId)
}
