/*
 * Reloads the detail of the open sale through loadDetail, passing its id even when it is null.
 */
package com.alravo.swpos.ui.screens

fun SalesListViewModel.salesListViewModelResyncSalesDetail(openId: Long?) = loadDetail(openId)
