/*
 * Gson type token that turns a JSON array into List<SaleCartItemDto>.
 */
package com.alravo.swpos.data

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SaleCartItemDto

internal class TrySyncItemsType : TypeToken<List<SaleCartItemDto>>()
