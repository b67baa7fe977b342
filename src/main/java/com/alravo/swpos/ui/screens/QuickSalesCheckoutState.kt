/*
 * Lists the four states a quick-sales checkout can be in.
 */
package com.alravo.swpos.ui.screens

enum class QuickSalesCheckoutState { IDLE, CONNECTING, WAITING, FAILED }
