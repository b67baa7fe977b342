/*
 * Holds everything a receipt needs in one immutable value: store header fields, sale and customer
 * details, line items, totals, tax groups, payments and layout switches. Most amounts arrive
 * already formatted as display strings.
 */
package com.alravo.swpos.printer

/**
 * Callers must pass every field that has no default. Omitted fields fall back to empty strings,
 * zero, null or the "en" language, so the logo stays off while the QR code, employee name and
 * advance total stay on. As a data class, copy() can override single fields.
 */
data class ReceiptData(
    val companyName: String,
    val locationName: String?,
    val address: String?,
    val phone: String?,
    val website: String?,

    val saleIdDisplay: String,
    val swposId: String = "",
    val employeeUsername: String,
    val formattedDateTime: String,

    val customerName: String?,
    val customerPhone: String?,
    val customerBalanceDisplay: String?,
    val customerPointsDisplay: String?,

    val lineItems: List<ReceiptLineItem>,

    val itemCount: Int = 0,
    val amountDisplay: String = "",
    val discountDisplay: String = "",
    val taxDisplay: String = "",
    val paidDisplay: String = "",
    val paymentTypeDisplay: String = "",
    val changeDisplay: String = "",

    val subtotalDisplay: String,
    val totalDisplay: String,

    val taxGroups: List<Pair<Double, Long>>,

    val taxEnabled: Boolean = false,
    val taxId: String? = null,

    val payments: List<Pair<String, Double>>,

    val benefitPayReference: String? = null,
    val benefitPayStatus: String? = null,

    val receiptUrl: String? = null,
    val receiptLanguage: String = "en",

    val showLogo: Boolean = false,
    val showEmployeeName: Boolean = true,
    val showAdvanceTotal: Boolean = true,
    val headerText: String = "",
    val footerText: String = "",
    val showQrReceipt: Boolean = true,

    val logoPath: String? = null,

    val returnPolicy: String = "",

    val tableName: String? = null
)
