/*
 * Holds one menu order: table, customer and payment details, its lines and a total in cents.
 */
package com.alravo.swpos.ui.screens

import kotlin.text.isBlank

data class MenuOrderTicket(
    val uuid: String,
    val tableName: String?,
    val tableUuid: String?,
    val locationName: String?,
    val placedAt: String?,
    val customerName: String?,
    val customerPhone: String?,
    val customerStreet: String?,
    val customerApartment: String?,
    val customerTime: String?,
    val payment: String?,
    val orderType: String?,
    val status: String = "",
    val lines: List<MenuOrderLine>,
    val totalCents: Long,
) {
    /**
     * True for a blank status (the default) or exactly "pending" or "placed"; any other value,
     * including different casing, gives false.
     */
    fun awaitingApproval(): Boolean =
        status.isBlank() || status == "pending" || status == "placed"
}
