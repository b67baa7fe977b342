/*
 * Gson type token that turns a JSON array into List<SalePaymentDto>.
 */
package com.alravo.swpos.data

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SalePaymentDto

internal class TrySyncPaymentsType : TypeToken<List<SalePaymentDto>>()
