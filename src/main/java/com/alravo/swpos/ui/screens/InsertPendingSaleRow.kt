/*
 * Writes a pending sale through the sales repository and returns its Long result.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.CartItem

/**
 * Passes null as the fifth repository argument and a single paymentType-to-amount payment entry.
 */
internal suspend fun QuickSalesViewModel.insertPendingSaleRow(
    locationId: Int,
    registerId: Int,
    employeeId: Int,
    cart: List<CartItem>,
    paymentType: String,
    amount: Double,
    benefitReference: String?,
    benefitStatus: String?,
): Long = salesRepository.insertPendingSale(
    dbHelper.writableDatabase,
    locationId,
    registerId,
    employeeId,
    null,
    cart,
    listOf(paymentType to amount),
    benefitReference,
    benefitStatus,
)
