/*
 * Captures the List<SaleCartItemDto> generic type so Gson can deserialize cart item lists.
 */
package com.alravo.swpos.ui.screens

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SaleCartItemDto

internal class SalesListViewModelCartListType : TypeToken<List<SaleCartItemDto>>()
