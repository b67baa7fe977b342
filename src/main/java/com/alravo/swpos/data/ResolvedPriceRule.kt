/*
 * Pairs a PriceRuleDto with a fullFormat flag.
 */
package com.alravo.swpos.data

import com.alravo.swpos.network.PriceRuleDto

data class ResolvedPriceRule(
    val rule: PriceRuleDto,
    val fullFormat: Boolean
)
