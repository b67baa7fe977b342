/*
 * Immutable snapshot of an open tab with its round counts and total in cents.
 */
package com.alravo.swpos.data

data class OpenTab(
    val tabId: String,
    val adoptSaleId: Long?,
    val rounds: Int,
    val lastRound: Int,
    val totalCents: Long
)
