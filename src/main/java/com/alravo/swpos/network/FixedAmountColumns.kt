/*
 * The price_rules columns a rule's fixed amount is stored in: total, discount or percent.
 */
package com.alravo.swpos.network

data class FixedAmountColumns(
    val fixedTotal: Double?,
    val fixedOff: Double?,
    val percentOff: Double?
)
