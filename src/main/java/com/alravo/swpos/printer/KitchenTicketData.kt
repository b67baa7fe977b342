/*
 * Everything a kitchen ticket prints. The builder omits lines for blank optional strings, and the
 * printer's name heads the ticket.
 */
package com.alravo.swpos.printer

import com.alravo.swpos.data.LocalPrinter

data class KitchenTicketData(
    val companyName: String,
    val locationRegisterLine: String = "",
    val saleIdDisplay: String,
    val formattedDateTime: String,
    val employeeUsername: String,
    val categoryLabel: String,
    val lineItems: List<KitchenTicketLine>,
    val printer: LocalPrinter,
)
