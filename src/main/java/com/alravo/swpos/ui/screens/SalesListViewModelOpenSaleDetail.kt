/*
 * Loads the detail of the sale with this local id, by delegating to loadDetail.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelOpenSaleDetail(localId: Long) = loadDetail(localId)
