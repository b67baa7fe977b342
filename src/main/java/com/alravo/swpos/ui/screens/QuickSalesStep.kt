/*
 * Lists the steps of a quick-sales checkout, from entry to receipt.
 */
package com.alravo.swpos.ui.screens

enum class QuickSalesStep { ENTRY, CASH_CONFIRM, QR, PAYLINK, RECEIPT }
