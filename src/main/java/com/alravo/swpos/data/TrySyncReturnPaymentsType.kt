/*
 * Gson type token that gives Gson the full List<SalePaymentDto> type for deserializing.
 */
package com.alravo.swpos.data

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SalePaymentDto

internal class TrySyncReturnPaymentsType : TypeToken<List<SalePaymentDto>>()
