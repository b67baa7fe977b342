/*
 * Holds one register's local state: whether it is open, its opening and previous closing amounts,
 * denominations, and open or close requests kept as pending alongside any sync error. The derived
 * flag is true while either pending request is set.
 */
package com.alravo.swpos.data

import com.alravo.swpos.network.RegisterCloseRequest
import com.alravo.swpos.network.RegisterDenominationDto
import com.alravo.swpos.network.RegisterOpenRequest

data class RegisterSession(
    val registerId: Int,
    val isOpen: Boolean,
    val shiftStart: String?,
    val employeeIdOpen: Int?,
    val openingAmounts: Map<String, Double>,
    val previousClosings: Map<String, Double>,
    val denominations: List<RegisterDenominationDto>,
    val pendingOpen: RegisterOpenRequest?,
    val pendingClose: RegisterCloseRequest?,
    val pendingCloseAt: String?,
    val syncError: String?,
    val registerLogId: Int? = null,
    val shiftKey: String? = null,
) {
    val hasPendingRegisterChange: Boolean
        get() = pendingOpen != null || pendingClose != null
}
