/*
 * Holds the register's cash figures per money type, each map keyed by type name, plus the
 * denomination list for counting.
 */
package com.alravo.swpos.data

import com.alravo.swpos.network.RegisterDenominationDto

data class RegisterMoneySnapshot(
    val types: List<String>,
    val previous: Map<String, Double>,
    val openAmounts: Map<String, Double>,
    val sales: Map<String, Double>,
    val additions: Map<String, Double>,
    val subtractions: Map<String, Double>,
    val expected: Map<String, Double>,
    val denominations: List<RegisterDenominationDto>
)
