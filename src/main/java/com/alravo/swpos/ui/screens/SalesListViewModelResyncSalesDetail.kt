/*
 * Reloads the detail of the open sale through loadDetail; the caller passes the id only when a
 * sale is open.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelResyncSalesDetail(openId: Long) = loadDetail(openId)
