/*
 * Holds one sale's display data: totals, table, pager and customer, plus flags for food and pager
 * progress, from which the order's flow status and pager availability are derived on demand.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.pager.OrderFlow
import com.alravo.swpos.pager.OrderFlowStatus

data class OrderSaleRow(
    val id: Long,
    val createdAt: String,
    val totalCents: Long,
    val serverSaleId: Int?,
    val tableName: String?,
    val tableUuid: String?,
    val pagerNumber: String?,
    val pagerToken: String?,
    val customerName: String?,
    val foodReady: Boolean = false,
    val foodDone: Boolean = false,
    val pagerAcknowledged: Boolean = false,
    val pagerDone: Boolean = false,
    val tabId: String? = null,
    val roundNo: Int = 1,
    val roundCount: Int = 1
) {
    /**
     * Recomputed from the four flags on every read, so a copy with changed flags reports the new
     * status.
     */
    val flow: OrderFlowStatus
        get() = OrderFlow.status(foodReady, foodDone, pagerAcknowledged, pagerDone)

    /**
     * Both number and token must be non-blank; an empty or whitespace-only value in either counts
     * as no pager.
     */
    val hasPager: Boolean
        get() = !pagerNumber.isNullOrBlank() && !pagerToken.isNullOrBlank()
}
