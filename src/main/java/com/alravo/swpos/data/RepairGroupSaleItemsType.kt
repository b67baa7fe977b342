/*
 * Gson type token that reads a JSON array as List<SaleCartItemDto>.
 */
package com.alravo.swpos.data

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SaleCartItemDto

internal class RepairGroupSaleItemsType : TypeToken<List<SaleCartItemDto>>()
