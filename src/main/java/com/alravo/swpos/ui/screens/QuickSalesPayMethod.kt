/*
 * Lists the payment methods a quick sale can be paid with.
 */
package com.alravo.swpos.ui.screens

enum class QuickSalesPayMethod { CASH, QR, PAYLINK }
