/*
 * Returns the creation date of the sale with this local id, by delegating to saleCreatedDate.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelOpenSaleCreated(localId: Long) = saleCreatedDate(localId)
