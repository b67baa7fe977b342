/*
 * Captures the List<SalePaymentDto> generic type so Gson can deserialize payment lists.
 */
package com.alravo.swpos.ui.screens

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SalePaymentDto

internal class SalesListViewModelPaymentListType : TypeToken<List<SalePaymentDto>>()
