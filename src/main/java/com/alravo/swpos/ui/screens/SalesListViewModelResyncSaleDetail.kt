/*
 * Reloads the detail of one sale by its id through loadDetail.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelResyncSaleDetail(saleId: Long) = loadDetail(saleId)
