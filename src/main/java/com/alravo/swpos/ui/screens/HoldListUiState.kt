/*
 * Holds everything the hold list screen shows as one immutable value: the filter inputs, the
 * loaded held sales, and the progress of print and delete.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.HeldSaleRow
import java.time.LocalDate

data class HoldListUiState(
    val customerName: String = "",
    val customerMobile: String = "",
    val salesId: String = "",
    val fromDate: LocalDate? = null,
    val toDate: LocalDate? = null,
    val heldSales: List<HeldSaleRow> = emptyList(),
    val printingId: Long? = null,
    val printMessage: String? = null,
    val printMessageIsError: Boolean = false,
    val pendingDeleteId: Long? = null,
) {
    /**
     * Blank text such as "  " counts as no filter, but a single non-null date on its own makes
     * filters active.
     */
    val filtersActive: Boolean
        get() =
            customerName.isNotBlank() ||
                customerMobile.isNotBlank() ||
                salesId.isNotBlank() ||
                fromDate != null ||
                toDate != null
}
