/*
 * Gson type token that reads a JSON array as List<SalePaymentDto>.
 */
package com.alravo.swpos.data

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SalePaymentDto

internal class RepairGroupSalePaymentsType : TypeToken<List<SalePaymentDto>>()
