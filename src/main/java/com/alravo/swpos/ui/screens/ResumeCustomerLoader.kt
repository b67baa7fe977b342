/*
 * Fetches the customer attached to a held sale by id, returning null when the sale carries no
 * customer id.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.data.HeldSaleDetail

class ResumeCustomerLoader(
    private val detail: HeldSaleDetail,
    private val model: PosViewModel,
) {
    fun load(): CustomerRow? {
        val cid = detail.customerId ?: return null
        return model.loadCustomerById(cid)
    }
}
