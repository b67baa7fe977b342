/*
 * Captures the generic List<SalePaymentDto> type so Gson can deserialize payment lists despite
 * erasure.
 */
package com.alravo.swpos.ui.screens

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SalePaymentDto

class PaymentListType : TypeToken<List<SalePaymentDto>>()
