/*
 * Immutable customer entry pairing identity and contact fields with balance, credit limit, points
 * and group pricing details.
 */
package com.alravo.swpos.ui.screens

data class CustomerRow(
    val personId: Int,
    val fullName: String,
    val phoneNumber: String,
    val firstName: String = "",
    val address1: String = "",
    val balance: Double = 0.0,
    val creditLimit: Double? = null,
    val points: Int = 0,
    val groupId: Int? = null,
    val groupName: String = "",
    val groupPriceRuleName: String = ""
) {
    /**
     * Derived from the id alone: any negative personId reports pending sync, while zero and
     * positive ids report not pending.
     */
    val isPendingSync: Boolean get() = personId < 0
}
